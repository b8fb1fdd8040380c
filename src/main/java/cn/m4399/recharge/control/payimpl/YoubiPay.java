/*
 * Pays an order from the user's Youbi balance, which sits in a static field shared by every
 * instance. checkStrategy adds a balance check on top of the base strategy. requestOrder posts an
 * exchange request to a fixed endpoint, and handleExchangeResult turns the reply into a PayResult.
 * inquiryYoubi fetches the balance but only hands it to its callback; the caller must store it
 * with setYoubiBalance for checkYoubiSufficient to see it.
 */
package cn.m4399.recharge.control.payimpl;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.payimpl.base.BasePay;
import cn.m4399.recharge.control.request.AmountRequest;
import cn.m4399.recharge.control.request.ApiRequest;
import cn.m4399.recharge.control.strategy.impl.BasicStrategy;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.FragmentCallbacks;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.RequestRunner;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.ToastUtil;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * Youbi pay
 */
public class YoubiPay extends BasePay {

    /**
     * Holds the marker value "UninquiryYoubi" until setYoubiBalance stores a fetched balance.
     * resetYoubiBalance restores the marker.
     */
    protected static String youbiBalance = "UninquiryYoubi";

    public YoubiPay(FragmentActivity activity, int code) {
        super(activity, code);
        strategy = new BasicStrategy();
    }

    @Override
    protected boolean checkStrategy() {
        // The balance is checked only when the base strategy accepts the order.
        if (super.checkStrategy()) {
            return checkYoubiSufficient(order.getMoney());
        }

        return false;
    }

    /**
     * Compares the paying amount with the stored balance as doubles. For example, a balance of
     * "50" and a payment of "60" give 60 > 50, so a toast is shown and the order is rejected.
     * Equal amounts pass.
     */
    private boolean checkYoubiSufficient(String payingMoney) {
        // This local hides the static field and reads it through the getter.
        String youbiBalance = getYoubiBalance();
        double balance = StringUtils.str2Double(youbiBalance, 0);
        double money = StringUtils.str2Double(payingMoney, 0);
        if (money > balance) {
            ToastUtil.showText(activity, FtnnRes.RString("m4399_rec_youbi_not_sufficient"),
                    2000);
            return false;
        }
        return true;
    }

    @Override
    public boolean startPay(Order order, FragmentCallbacks callbacks) {
        // Starts processing only when the base checks pass, and returns true either way.
        if (!super.startPay(order, callbacks)) {
            startProcess(order);
        }
        return true;
    }

    @Override
    protected void requestOrder() {
        RequestParams params = buildParams(String.valueOf(mId));

        // The exchange goes to this fixed URL rather than the default ApiRequest endpoint. A
        // successful exchange does not call saveOrder.
        new RequestRunner<JSONObject>(activity, new ApiRequest(
                "https://pay.example/pay/sdk_pay_notify.php?ac=exchange", params),
                new RequestRunner.Callback<JSONObject>() {
            @Override
            public void onResult(boolean success, int code, String message,
                                  JSONObject data) {
                FtnnLog.d(success + ": " + code + ": " + data);
                if (success) {
                    handleExchangeResult(data);
                } else if (code == 5006) {
                    // The 5006 refusal goes through handleFinishedOrder with no inquiry and no
                    // server confirmation.
                    handleFinishedOrder(PayResult.ORDER_REFUSED, false, false);
                } else {
                    showError(message);
                }
            }
        }).run(RStringStr("m4399_rec_exchanging_youbi"));
    }

    private void handleExchangeResult(JSONObject data) {
        int code;
        String message = null;

        // A missing response body counts as failure 7003 with an empty order id.
        if (data == null) {
            code = 7003;
            orderId = "";
        } else {
            // Both flags must match to count as success, which uses the "ordernum" field. Any
            // other reply is failure 7002, which uses "order" and the server's "msg".
            if (data.optString("order_stat").equals("1")
                    && data.optString("stat").equals("success")) {
                code = 9000;
                orderId = data.optString("ordernum");
            } else {
                code = 7002;
                orderId = data.optString("order");
                // optString with a null fallback leaves message null when "msg" is absent, so the
                // resource text below is used.
                message = data.optString("msg", null);
            }
        }

        if (message == null) {
            message = getResultMessage(code);
        }
        handleResult(new PayResult(mId, code, message, orderId, null));
    }

    public static String getYoubiBalance() {
        return youbiBalance;
    }

    public static void setYoubiBalance(String youbiBalance) {
        YoubiPay.youbiBalance = youbiBalance;
    }

    public static void resetYoubiBalance() {
        YoubiPay.youbiBalance = "UninquiryYoubi";
    }

    /**
     * Needs only a Context, so it can run before any YoubiPay exists. The statusCode is passed
     * through to runWithStatus.
     */
    public static void inquiryYoubi(Context context, String uid, String token, String gameUnion,
                              final int statusCode, final YoubiInquiryCallback callback) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("game_union", gameUnion);
        FtnnLog.v("inquiryYoubiImpl params: uid=" + uid + ", game_union=" + gameUnion);

        new RequestRunner<String>(context, new AmountRequest(params),
                new RequestRunner.Callback<String>() {
                    @Override
                    public void onResult(boolean success, int code, String message,
                                          String data) {
                        // The raw response string is forwarded as the balance, unparsed and
                        // unstored.
                        callback.onResult(success, code, message, data);
                    }
                }).runWithStatus(statusCode, FtnnRes.RStringStr("m4399_rec_fetching_youbi_balance"));
    }

    public interface YoubiInquiryCallback {
        void onResult(boolean success, int code, String message, String balance);
    }

    public static class YoubiPayFactory implements BasePay.PayFactory {
        @Override
        public BasePay create(FragmentActivity activity, int code) {
            return new YoubiPay(activity, code);
        }
    }
}
