/*
 * Shows the youbi balance in an InquiryBar. bindView must run first to find the bar. inquire then
 * either starts a network inquiry, when the balance shared through YoubiPay still holds the
 * UninquiryYoubi marker, or shows the stored balance directly. A successful inquiry stores the
 * balance back in YoubiPay, the same store OnlinePrePay's pre-inquiry writes to.
 */
package cn.m4399.recharge.control.view;

import android.view.View;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.payimpl.YoubiPay;
import cn.m4399.recharge.ui.widget.InquiryBar;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 悠币余额组件绑定类。
 */
public class YoubiInquiryBinder {
    /**
     * Null until bindView finds it, and still null if the layout lacks inquiry_bar; inquire then
     * does nothing.
     */
    private InquiryBar inquiryBar;

    /**
     * 在界面中显示当前渠道的悠币账户余额的组件绑定。
     */
    public void bindView(View view) {
        inquiryBar = (InquiryBar) view.findViewById(FtnnRes.RId("inquiry_bar"));
        if (inquiryBar != null) {
            inquiryBar.setInquiryPrefix(FtnnRes.RStringStr("m4399_rec_youbi_inquiring"));
        }
    }

    /**
     * 查询悠币账户余额。
     */
    public void inquire(String uid, String token) {
        String youbiBalance = YoubiPay.getYoubiBalance();

        // The marker check comes first, so a stored balance skips the network call; a failed
        // inquiry stores nothing here.
        if ("UninquiryYoubi".equals(youbiBalance) && inquiryBar != null) {
            // 第一次查询悠币余额。
            inquiryBar.startInquiry(uid, token, RechargeSettings.getSettings()
                            .getGameUnion(),
                    new InquiryBar.OnInquiryFinishedListener() {
                        @Override
                        public void onInquiryFinished(boolean ok, String message,
                                                      String money) {
                            if (ok) {
                                resetHints();
                                YoubiPay.setYoubiBalance(money);
                            }
                        }
                    });
        } else if (inquiryBar != null) {
            // 非第一次查询。
            resetHints();
            inquiryBar.setYoubiBalance(youbiBalance);
        }
    }

    /**
     * Swaps the inquiring prefix set in bindView for the balance prefix and the unit suffix.
     * Callers check that inquiryBar is non-null first.
     */
    private void resetHints() {
        inquiryBar.setInquiryPrefix(FtnnRes.RStringStr("m4399_rec_youbi_prefix"));
        inquiryBar.setInquirySuffix(FtnnRes.RStringStr("m4399_rec_unit_youbi"));
    }
}
