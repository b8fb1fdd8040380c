/*
 * A LinearLayout of three text views, prefix, balance and unit, in that order, whose balance can
 * be filled from a youbi inquiry run through YoubiPay.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.control.payimpl.YoubiPay;
import cn.m4399.recharge.provider.RequestRunner;

/**
 * Shows the youbi balance as prefix, amount and unit, and can inquire it.
 */
public class InquiryBar extends LinearLayout {

    private final TextView prefixView;
    private final TextView balanceView;
    private final TextView suffixView;

    /**
     * The views are created in code in this order, so the bar needs no layout resource of its own.
     */
    public InquiryBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        prefixView = new TextView(context);
        balanceView = new TextView(context);
        suffixView = new TextView(context);
        addView(prefixView);
        addView(balanceView);
        addView(suffixView);
    }

    public void setInquiryPrefix(String prefix) {
        prefixView.setText(prefix);
    }

    public void setInquirySuffix(String suffix) {
        suffixView.setText(suffix);
    }

    public void setYoubiBalance(String balance) {
        balanceView.setText(balance);
    }

    /**
     * Runs silently, without a progress dialog. Only a successful answer replaces the shown
     * balance; on failure the old text stays. The listener hears both outcomes, with the message
     * and balance as returned, so it must not be null.
     */
    public void startInquiry(String uid, String token, String gameUnion,
            final OnInquiryFinishedListener listener) {
        YoubiPay.inquiryYoubi(getContext(), uid, token, gameUnion, RequestRunner.FLAG_SILENT,
                new YoubiPay.YoubiInquiryCallback() {
                    @Override
                    public void onResult(boolean success, int code, String message, String balance) {
                        if (success) {
                            setYoubiBalance(balance);
                        }
                        listener.onInquiryFinished(success, message, balance);
                    }
                });
    }

    public interface OnInquiryFinishedListener {
        void onInquiryFinished(boolean ok, String msg, String money);
    }
}
