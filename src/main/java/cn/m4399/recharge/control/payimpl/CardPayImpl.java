/*
 * Runs a payment through the PayTask SDK. requestOrder asks the server for an order; on success it
 * stores and saves the returned order id, then calls startPay(JSONObject). That method joins the
 * server's params and sign into an order string and runs PayTask.pay on a new thread. The thread
 * posts the raw result back to mHandler as message 1. The handler parses the status and memo with
 * parseResult and ends the order through handleFinishedOrder, cancelling it first when the status
 * is 6001.
 */
package cn.m4399.recharge.control.payimpl;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.payimpl.base.BasePay;
import cn.m4399.recharge.control.request.ApiRequest;
import cn.m4399.recharge.control.strategy.impl.DefaultStrategy;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.FragmentCallbacks;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.RequestRunner;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.StringUtils;

import com.alipay.sdk.app.PayTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 支付宝充值实现类。
 */
public class CardPayImpl extends BasePay {
    public static class Factory implements BasePay.PayFactory {
        @Override
        public BasePay create(FragmentActivity activity, int id) {
            return new CardPayImpl(activity, id);
        }
    }

    /**
     * Maps a status code to a string resource name. parseResult looks it up only when the result
     * carries no memo, and falls back to m4399_rec_result_failed_pay_online for any code not
     * listed here.
     */
    static SparseArray<String> resultMessages = new SparseArray<String>() {
        {
            put(9000, "m4399_rec_result_success");
            put(8000, "m4399_rec_result_inquriying_result");
            put(4000, "m4399_rec_result_system_abnormal");
            put(4001, "m4399_rec_result_error_data");
            put(6001, "m4399_rec_result_user_canclled");
        }
    };
    /**
     * Built without a Looper, so it is bound to the thread that constructs this object, and the
     * payment result is handled there rather than on the pay thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleResult((String) msg.obj);
                    break;
                default:
                    break;
            }
            return false;
        }

        // Code 6001 cancels the order and reports USER_CANCELLED, discarding the parsed result.
        // Code 9000 finishes with flags (true, false), and every other code with (false, true).
        private void handleResult(String rawResult) {
            PayResult pr = parseResult(rawResult);

            int code = pr.getCode();
            if (code == 6001) {
                // 用户中途取消支付宝支付。
                cancelOrder();
                CardPayImpl.this.handleFinishedOrder(PayResult.USER_CANCELLED, false, false);
            } else if (code == 9000) {
                CardPayImpl.this.handleFinishedOrder(pr, true, false);
            } else {
                CardPayImpl.this.handleFinishedOrder(pr, false, true);
            }
        }
    });

    public CardPayImpl(FragmentActivity activity, int id) {
        super(activity, id);
        strategy = new DefaultStrategy();
    }

    @Override
    protected RequestParams buildParams(String channel) {
        RequestParams params = super.buildParams(channel);
        String gameName = RechargeSettings.getSettings().getGameName();
        params.put("body", gameName);
        return params;
    }

    @Override
    protected void requestOrder() {
        // The channel passed to buildParams is the numeric pay id as a string, e.g. id 5 gives
        // "5".
        RequestParams params = buildParams(String.valueOf(mId));
        RequestRunner<JSONObject> request = new RequestRunner<>(
                activity, new ApiRequest(params),
                new RequestRunner.Callback<JSONObject>() {
                    @Override
                    public void onResult(
                            boolean ok, int code,
                            String message, JSONObject data) {
                        if (ok) {
                            // The order id is stored and saved before the payment thread starts,
                            // so parseResult can attach it to the PayResult built from the reply.
                            orderId = data.optString("order");
                            saveOrder();
                            startPay(data);
                        } else {
                            // Code 5006 ends the payment as ORDER_REFUSED; other failures only
                            // show the server message.
                            if (code == 5006) {
                                CardPayImpl.this.handleFinishedOrder(PayResult.ORDER_REFUSED, false, false);
                            } else {
                                showError(message);
                            }
                        }
                    }
                });
        request.run(RStringStr("m4399_rec_on_processing"));
    }

    @Override
    public boolean startPay(Order order, FragmentCallbacks callbacks) {
        // startProcess runs only when the base class reports false; the method reports true in
        // either case.
        if (!super.startPay(order, callbacks)) {
            startProcess(order);
        }
        return true;
    }

    protected void startPay(JSONObject data) {
        String orderInfo = buildPayOrder(data);
        Runnable payRunnable = new PayRunnable(orderInfo);
        // PayTask.pay is a blocking call, so it gets its own thread, and its result comes back
        // through mHandler.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private String buildPayOrder(JSONObject data) {
        String raw = data.optString("params");
        String sign = data.optString("sign");
        try {
            // Only the sign is URL-encoded; the raw params go in unchanged. If encoding throws,
            // the unencoded sign is used.
            sign = URLEncoder.encode(sign, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Example: params a="1" and sign x+y give a="1"&sign="x%2By"&sign_type="RSA".
        return raw + "&sign=\"" + sign + "\"&sign_type=\"RSA\"";
    }

    private PayResult parseResult(String rawResult) {
        String statusRaw = StringUtils.extractSubstring(rawResult,
                "resultStatus=\\{", "\\}");
        // A missing or non-numeric status becomes 7020, which has no entry in resultMessages and
        // so maps to the failed-pay message when the memo is empty.
        int status = StringUtils.str2Int(statusRaw, 7020);
        String messageRaw = StringUtils.extractSubstring(rawResult,
                "\\};memo=\\{", "\\}");
        // Example: resultStatus={9000};memo={} gives status 9000 and an empty memo, so the message
        // is the text of the resource named m4399_rec_result_success.
        if (StringUtils.isEmpty(messageRaw)) {
            messageRaw = RStringStr(resultMessages.get(status,
                    "m4399_rec_result_failed_pay_online"));
        }
        return new PayResult(mId, status, messageRaw, orderId, null);
    }

    /**
     * 用一个线程支付。
     */
    private class PayRunnable implements Runnable {
        private String orderInfo;

        public PayRunnable(String orderInfo) {
            this.orderInfo = orderInfo;
        }

        @Override
        public void run() {
            PayTask alipay = new PayTask(activity);
            String result = alipay.pay(orderInfo, true);
            // Message 1 is the only case the handler's switch acts on; any other what value is
            // ignored.
            Message msg = mHandler.obtainMessage(1);
            msg.obj = result;
            msg.sendToTarget();
        }
    }

}
