package cn.m4399.recharge.control.payimpl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import cn.m4399.recharge.control.payimpl.base.BasePay;
import cn.m4399.recharge.control.request.ApiRequest;
import cn.m4399.recharge.control.strategy.impl.DefaultStrategy;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.FragmentCallbacks;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.RequestRunner;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.List;

import org.json.JSONObject;

/**
 * 处理 QQ 钱包的充值实现。
 */

public class ExtraPayImpl extends BasePay {
    public static class Factory implements BasePay.PayFactory {
        @Override
        public BasePay create(FragmentActivity activity, int id) {
            return new ExtraPayImpl(activity, id);
        }
    }

    private final String QQ_PACKAGE = "com.tencent.mobileqq";

    public ExtraPayImpl(FragmentActivity activity, int id) {
        super(activity, id);
        strategy = new DefaultStrategy();
    }

    @Override
    public void requestOrder() {
        // 只有安装了 QQ 才能调起“QQ 钱包”。
        if (!isQqInstalled()) {
            Toast.makeText(activity, FtnnRes.RStringStr("m4399_rec_qq_wallet_not_support"),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The channel passed to buildParams is the numeric pay id as a string.
        RequestParams params = buildParams(String.valueOf(mId));
        RequestRunner<JSONObject> request = new RequestRunner<>(activity, new ApiRequest(params),
                new RequestRunner.Callback<JSONObject>() {
            @Override
            public void onResult(boolean ok, int code, String message, JSONObject data) {
                if (ok) {
                    // Saved before launchPay, so the id is already stored when the delayed result
                    // is built.
                    orderId = data.optString("order");
                    saveOrder();

                    launchPay(data);
                } else {
                    String hintMessage;
                    // Code 4002 goes straight to handleResult as ORDER_REFUSED, not through
                    // handleFinishedOrder; other failures show a generic communication error instead
                    // of the server message.
                    if (code == 4002) {
                        ExtraPayImpl.this.handleResult(PayResult.ORDER_REFUSED);
                    } else {
                        hintMessage = BasePay.RStringStr("m4399_rec_result_server_communication_error");
                        showError(hintMessage);
                    }
                }
            }
        });
        request.run(RStringStr("m4399_rec_on_processing"));
    }

    /**
     * 调起 QQ 钱包进行支付。
     *
     * @param data 服务端返回的数据。
     */
    protected void launchPay(JSONObject data) {
        String url = null;
        // The assignment inside the condition runs only when data is non-null. A missing url key
        // reads as "", which fails the prefix test, so that case and a null reply both reach the
        // error branch.
        if (data != null && !(url = data.optString("url", "")).startsWith("mqqapi")) {
            // 返回的地址不是 mqqapi:// 协议。
            url = null;
        }

        if (url == null) {
            showError(RStringStr("m4399_rec_result_server_communication_error"));
        } else {
            // The URL is read again from data here; it is the same value that passed the mqqapi
            // check.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    data.optString("url")));
            activity.startActivity(intent);
            // Uses a main-looper handler, so the pending result is delivered on the UI thread 2000
            // ms after the link is opened, whatever the other app is doing by then.
            new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    String hint = RStringStr(
                            "m4399_rec_sms_hint_prefix");
                    // Example: with a hintSuffix of X, the hint is the prefix resource text
                    // followed by X, and it travels with the pending 9001 result.
                    hint += channelConfig.config.hintSuffix;
                    PayResult pr = new PayResult(
                            mId, 9001,
                            RStringStr("m4399_rec_result_order_on_process"),
                            orderId, hint
                    );
                    ExtraPayImpl.this.handleFinishedOrder(pr, true, false);
                }
            }, 2000);
        }
    }

    @Override
    public boolean startPay(Order order, FragmentCallbacks callbacks) {
        // When the base class returns false, the process starts only if the install check passes;
        // otherwise that check's toast is the only feedback. The method returns true on every
        // path.
        if (!super.startPay(order, callbacks)) {
            if (isQqInstalled()) {
                startProcess(order);
            }
            return true;
        }
        return true;
    }

    /**
     * Returns true only when the package exists and supportsMqqApi finds a handler. A missing
     * package and a missing handler both show the install-tips toast and return false.
     */
    private boolean isQqInstalled() {
        PackageManager manager = activity.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(QQ_PACKAGE, 0);
            if (info == null) {
                return false;
            }
            FtnnLog.i("mobile qq installed: %s, %s, %s",
                    info.packageName, info.versionName, info.versionCode);
            if (supportsMqqApi(activity)) {
                FtnnLog.i("Support mqqapi:// protocol");
                return true;
            } else {
                Toast.makeText(activity, FtnnRes.RString("m4399_rec_qq_install_tips"),
                        Toast.LENGTH_LONG).show();
                FtnnLog.i("Do not Support mqqapi:// protocol");
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            FtnnLog.d("The package %s inquired not exist", QQ_PACKAGE);
            Toast.makeText(activity, FtnnRes.RString("m4399_rec_qq_install_tips"),
                    Toast.LENGTH_LONG).show();
        }
        return false;
    }

    private boolean supportsMqqApi(Context context) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqapi://"));
        // The Intent has data but no action, and only activities matching under MATCH_DEFAULT_ONLY
        // are counted; one match is enough.
        List browsers = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return browsers.size() > 0;
    }
}
