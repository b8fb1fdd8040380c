/*
 * Runs the WeChat channel through a separate billing service module instead of a direct web or API
 * call. startPay first runs the base checks, then checkIabAvailable, and only then startProcess.
 * startProcess ends in requestOrder, which creates a server order, saves it to the history and
 * hands the response to startPurchase. startPurchase sets up the billing helper, checks channel
 * support and launches the purchase flow with a signed bundle. The outcome comes back through
 * onPurchaseFinished, and onFinish disposes of the helper that this instance owns.
 */
package cn.m4399.recharge.control.payimpl;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import cn.m4399.iab.dialog.BillingHelper;
import cn.m4399.iab.dialog.Callback;
import cn.m4399.iab.dialog.IabResult;
import cn.m4399.iab.dialog.ModuleInstaller;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.payimpl.base.BasePay;
import cn.m4399.recharge.control.request.ApiRequest;
import cn.m4399.recharge.control.strategy.impl.BasicStrategy;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.FragmentCallbacks;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.RequestRunner;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.SdkSecurity;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Wx pay is special, we access it base on iab module, so we make a default product for
 * the purchase.
 */
public class WxPay extends BasePay implements Callback.Prepare, Callback.Purchase {
    private final String TAG = "WxPayImpl";
    /**
     * Built from the application context in the constructor and released and set to null in
     * onFinish.
     */
    private BillingHelper iabHelper;

    public WxPay(FragmentActivity activity, int code) {
        super(activity, code);
        // Used by BasePay.checkStrategy during startPay.
        strategy = new BasicStrategy();
        iabHelper = new BillingHelper(activity.getApplicationContext());
    }

    @Override
    public boolean startPay(Order order, FragmentCallbacks callbacks) {
        // The module checks run only when the base checks pass, because of the short-circuit. The
        // method returns true in every case; the real outcome arrives later through a toast or
        // handleResult.
        if (!super.startPay(order, callbacks) && checkIabAvailable()) {
            startProcess(order);
        }
        return true;
    }

    @Override
    protected void requestOrder() {
        // The channel parameter is the numeric channel id as a string.
        RequestParams params = buildParams(String.valueOf(mId));

        new RequestRunner<JSONObject>(activity, new ApiRequest(params),
                new RequestRunner.Callback<JSONObject>() {
                    @Override
                    public void onResult(boolean success, int code, String message,
                                  JSONObject data) {
                        if (success) {
                            // The server order number is stored before saveOrder, which records it
                            // in the history, and before startPurchase, which passes it to the
                            // purchase bundle.
                            orderId = data.optString("order");
                            saveOrder();
                            startPurchase(data);
                        } else if (code == 4002) {
                            handleResult(PayResult.ORDER_REFUSED);
                        } else {
                            showError(message);
                        }
                    }
                }).run(RStringStr("m4399_rec_on_processing"));
    }

    /**
     * Returns true only when WeChat is installed and the module version meets the configured
     * minimum. If WeChat is missing, it shows a toast. If the module is absent or too old, it
     * starts the installer with this object as the Prepare callback. In both of those cases it
     * returns false, so no order is requested in this call.
     */
    public boolean checkIabAvailable() {
        int minVersion = RechargeSettings.getSettings().getIabMinVersion();
        String url = RechargeSettings.getSettings().getIabDownloadUrl();
        ModuleInstaller installer = new ModuleInstaller(activity, minVersion, url);

        // Wechat must be installed
        if (!installer.isWechatInstalled()) {
            Toast.makeText(activity, FtnnRes.RString("m4399_rec_wx_install_tips"),
                    Toast.LENGTH_LONG).show();
            return false;
        }

        // Check if module installed and newest
        if (installer.isInstalledVersionOk()) {
            return true;
        }

        // Install or update the iab service module.
        installer.start(this);

        return false;
    }

    @Override
    public void onPrepareFinished(IabResult result) {
        // A nonzero code means the install or update failed. Either way this method only logs and
        // toasts; it does not resume the payment.
        if (result.getCode() != 0) {
            FtnnLog.v("Update iab module failed: " + result.getMessage());
            Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
        } else {
            FtnnLog.v("Update iab module success: " + result.getMessage());
        }
    }

    /**
     * The data argument is the server's order response. It is used only once setup succeeds, to
     * build the purchase bundle.
     */
    protected void startPurchase(final JSONObject data) {
        iabHelper.startSetup(new Callback.Setup() {
            @Override
            public void onSetupFinished(IabResult result) {
                FtnnLog.v(result.toString());
                // Built once as a 6002 failure. Each failure branch below only swaps in its own
                // message before reporting.
                PayResult payResult = new PayResult(mId, 6002,
                        RStringStr("m4399_rec_wx_pay_failed"), orderId, null);
                if (!result.isSuccess()) {
                    payResult.setMsg(RStringStr("m4399_rec_wx_pay_failed_start_error"));
                    handleResult(payResult);
                    return;
                }
                FtnnLog.v("Start IabService success.");

                // Support is checked for this channel's id string, after setup has succeeded.
                if (!iabHelper.isBillingSupported(String.valueOf(mId)).isSuccess()) {
                    payResult.setMsg(RStringStr("m4399_rec_iab_support_error"));
                    handleResult(payResult);
                    return;
                }
                FtnnLog.v("If Iab support this channel? YES");

                // Launching the purchasing flow...
                iabHelper.launchPurchaseFlow(activity, buildPurchaseBundle(data), WxPay.this);
                FtnnLog.v("Launch purchasing flow and waiting for result...");
            }
        });
    }

    @Override
    public void onPurchaseFinished(IabResult result) {
        FtnnLog.v("^^^^^^^^^^^^^^^^^^^^^^^^");
        int resultCode = result.getCode();
        // Code 0 is success and is reported as 9000. Code -2 is a user cancel. Any other code
        // becomes a 6002 failure with a tip.
        switch (resultCode) {
            case 0:
                // The isUrgent flag is true, so for console games the finished order is also
                // queued for an inquiry. Otherwise handleFinishedOrder just calls handleResult.
                handleFinishedOrder(new PayResult(mId, 9000, result
                        .getMessage(), orderId, null), true, false);
                break;
            case -2:
                // Removes the history record that saveOrder added under the same orderId.
                cancelOrder();
                handleResult(PayResult.USER_CANCELLED);
                break;
            default:
                String errorMsg = result.getMessage();
                // Falls back to the generic failure text when the module gives no message.
                if (TextUtils.isEmpty(errorMsg)) {
                    errorMsg = RStringStr("m4399_rec_wx_pay_failed");
                }
                String warmTip = RStringStr("m4399_rec_wx_pay_failed_warmtips");
                handleResult(new PayResult(mId, 6002, errorMsg, orderId, warmTip));
                break;
        }
    }

    /**
     * Each field missing from data defaults to an empty string. A missing timestamp becomes "0".
     */
    private Bundle buildPurchaseBundle(JSONObject data) {
        Bundle bundle = new Bundle();
        bundle.putString("channel", String.valueOf(mId));
        bundle.putString("sign", data.optString("sign", ""));
        bundle.putString("timestamp", String.valueOf(data.optLong("timestamp", 0)));
        bundle.putString("partnerid", data.optString("partnerid", ""));
        bundle.putString("noncestr", data.optString("noncestr", ""));
        // Takes the order number stored from the server response, not a field read from data.
        bundle.putString("order", orderId);
        bundle.putString("prepayid", data.optString("prepayid", ""));
        bundle.putString("package", data.optString("package", ""));
        bundle.putString("appid", data.optString("appid", ""));

        // totalPrice
        bundle.putString("money", order.getMoney());
        // productName
        try {
            URLEncoder.encode(order.getSubject(), "utf-8");
            bundle.putString("product", "product");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Called after every field is put, so the signing step sees the complete bundle.
        SdkSecurity.signPurchase(bundle);

        return bundle;
    }

    @Override
    public void onFinish() {
        // The null check lets onFinish run more than once without disposing twice.
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    public static class WxPayFactory implements BasePay.PayFactory {
        @Override
        public BasePay create(FragmentActivity activity, int code) {
            return new WxPay(activity, code);
        }
    }
}
