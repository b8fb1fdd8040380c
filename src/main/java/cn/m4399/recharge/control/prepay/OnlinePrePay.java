/*
 * Starts a silent, background inquiry of the youbi balance as soon as recharge starts, using the
 * uid and token of the shared Order instance. The balance is stored in YoubiPay's shared state
 * only when the inquiry succeeds.
 */
package cn.m4399.recharge.control.prepay;

import android.content.Context;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.payimpl.YoubiPay;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.RequestRunner;
import cn.m4399.recharge.utils.common.FtnnLog;

/**
 * 网游预处理类。
 */
public class OnlinePrePay implements PrePay {
    @Override
    public void start(final Context activity) {
        preInquiry(activity);
    }

    /**
     * 在用户启动充值后，立即预先查询悠币余额。
     */
    private void preInquiry(final Context activity) {
        // The reset runs before the request is sent. On failure nothing is stored afterwards, so
        // the value stays as this reset left it.
        YoubiPay.resetYoubiBalance();

        Order order = Order.getInstance();
        YoubiPay.inquiryYoubi(activity, order.getUid(), order.getToken(),
                RechargeSettings.getSettings().getGameUnion(),
                RequestRunner.FLAG_SILENT | RequestRunner.FLAG_BACKGROUND, new YoubiPay.YoubiInquiryCallback() {
                    @Override
                    public void onResult(boolean ok, int code, String message, String
                            balance) {
                        FtnnLog.d("OnlinePrePay", "Pre-inquiry youbi: " +
                                ok + ", " + code + ", " + balance);
                        // Only a successful reply updates the shared balance; failures are only
                        // logged.
                        if (ok) {
                            YoubiPay.setYoubiBalance(balance);
                        }
                    }
                });
    }
}
