/*
 * Waits for an SMS payment to complete by polling a pay-notify endpoint about once per second with
 * the porder id from the arguments, while showing the remaining seconds. The countdown length
 * comes from the card's pay item timeoutSeconds; onStart starts a new timer and onStop cancels it.
 * Each tick sends one inquiry and takes a second off leftTime. A successful status reports code
 * 9000, a failed inquiry once leftTime has reached zero reports 7003, and the end of the timer
 * reports 9002. Each report checks the finished flag, so the callback set through setCallback gets
 * at most one result.
 */
package cn.m4399.recharge.ui.fragment.concrete.other;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.callbacks.PayCallback;
import cn.m4399.recharge.model.CardInfo;
import cn.m4399.recharge.provider.CardProvider;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class SmsTimerFragment extends BaseFragment {

    /**
     * Replaced on every onStart; it is cancelled on stop and on a successful inquiry.
     */
    private PayCountDownTimer timer;
    private String porderId;
    private CardInfo cardInfo;
    private long totalTime;
    /**
     * Lowered by 1000 on each tick that sends an inquiry; onInquiryFailed reports only once it is
     * at or below zero.
     */
    private long leftTime;
    private PayCallback callback;
    /**
     * Set once any result is reported, after which later successes, failures and the timer's end
     * do nothing.
     */
    private boolean finished;

    private int mId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(RLayout("m4399_rec_page_duanxin_timer"),
                container, false);

        initViews();
        return rootView;
    }

    @Override
    protected void initData() {
        mId = getFragmentId();
        cardInfo = CardProvider.getCardInfo(mId);
        porderId = getArguments().getString("porder");

        // For example, timeoutSeconds 60 gives totalTime 60000 ms, and leftTime starts at the same
        // value.
        totalTime = cardInfo.payItem.timeoutSeconds * 1000;
        leftTime = totalTime;
    }

    @Override
    protected void initViews() {
        showTitle();
    }

    @Override
    public void onStart() {
        super.onStart();
        // With an interval of 1000 ms, onTick fires about once a second for totalTime
        // milliseconds.
        timer = new PayCountDownTimer(totalTime, 1000);
        timer.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops polling while the page is not shown; onStart starts a new timer.
        timer.cancel();
    }

    /**
     * Must be set before a result can be reported, since callback is invoked without a null check.
     */
    public void setCallback(PayCallback callback) {
        this.callback = callback;
    }

    private void showTitle() {
        TextView title = (TextView) findViewByName("sdk_title");
        if (null != title) {
            title.setText(cardInfo.payItem.title);
        }
    }

    private void updateLeftTime() {
        TextView timeView = (TextView) findViewByName("left_time_text");

        if (null != timeView && hasTimeLeft()) {
            timeView.setVisibility(View.VISIBLE);

            // The time is shown in whole seconds, e.g. a leftTime of 45000 gives "45".
            long remainTime = leftTime / 1000;
            String stime = String.valueOf(remainTime);
            CharacterStyle[] format = new CharacterStyle[] { new ForegroundColorSpan(
                    0xFFFF7F17) };
            String rawmsg = RStringStr("m4399_rec_duanxin_timer");
            CharSequence time = StringUtils.sectionFormat(stime, rawmsg, format);

            timeView.setText(time);
        }
    }

    private boolean hasTimeLeft() {
        return ((totalTime > 1) ? true : false);
    }

    private void inquirePayResult() {
        // A new client is created for each inquiry, and its response comes back through the
        // handler below.
        AsyncHttpClient client = new AsyncHttpClient();
        String url = "https://m.recharge.example/pay/sdk_pay_notify.php?ac=display&porder="
                + porderId;
        FtnnLog.v("inquiryPayResult, url: " + url);

        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                FtnnLog.v("inquiryPayResult, onSuccess: [ statusCode="
                        + statusCode + ", response=" + response + "]");
                // A success callback with a null JSON body is treated as a failed inquiry.
                if (null == response) {
                    onInquiryFailed();
                } else {
                    onInquiryResult(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    Throwable throwable, JSONObject errResponse) {
                super.onFailure(statusCode, headers, throwable, errResponse);
                FtnnLog.v("inquiryPayResult, onFailure: [ statusCode="
                        + statusCode + ", errorResponse=" + errResponse + "]");
                onInquiryFailed();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                FtnnLog.v("inquiryPayResult, onFailure: [ statusCode="
                        + statusCode + ", responseString=" + responseString
                        + "]");
                onInquiryFailed();
            }

        });
    }

    private void onInquiryResult(JSONObject response) {
        // The opt methods return 0 or "" for absent keys, so a missing field fails the success
        // check.
        final int upstat = response.optInt("upstat");
        final String orderStat = response.optString("order_stat");
        final String stat = response.optString("stat");
        // All three values must match; any other reply is ignored, and polling goes on.
        if (upstat == 1 && orderStat.equals("1") && stat.equals("success")) {
            // Polling stops before the report, so no further ticks send inquiries.
            timer.cancel();

            if (!finished) {
                final int code = 9000;
                PayResult payResult = new PayResult(mId, code, getErrorMessage(code), porderId,
                        null);
                callback.onResult(payResult);
                finished = true;
            }
        }
    }

    private void onInquiryFailed() {
        // Failures are ignored while time is left; only a failed poll after leftTime reached 0
        // reports 7003, unless a result was already sent.
        if (leftTime <= 0 && !finished) {
            final int code = 7003;
            PayResult payResult = new PayResult(mId, code, getErrorMessage(code),
                    porderId, cardInfo.payItem.warmTip);
            callback.onResult(payResult);
            finished = true;
        }
    }

    private class PayCountDownTimer extends CountDownTimer {

        public PayCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // If no success or late failure came first, the timer's end reports 9002 with the
            // item's warm tip.
            if (!finished) {
                finished = true;

                final int code = 9002;
                PayResult payResult = new PayResult(mId, code, getErrorMessage(code),
                        porderId, cardInfo.payItem.warmTip);
                callback.onResult(payResult);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks after leftTime reaches zero send nothing; e.g. a 3-second timeout gives at
            // most three inquiries, with leftTime going 3000, 2000, 1000, 0.
            if (leftTime > 0) {
                inquirePayResult();
                // leftTime is lowered right after the request is sent, so the response to the last
                // inquiry, which arrives later, sees leftTime at zero, and a failure then reports
                // 7003.
                leftTime -= 1000;
                updateLeftTime();
            }
        }
    }

}
