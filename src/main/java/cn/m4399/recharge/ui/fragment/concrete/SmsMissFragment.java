package cn.m4399.recharge.ui.fragment.concrete;

/**
 * SMS pay when no message costs the order sum: the cheapest one that covers it is sent.
 */
public class SmsMissFragment extends SmsHitFragment {

    @Override
    protected String getPayMoney() {
        // The smallest amount the channel covers, shown and confirmed instead of the order sum.
        return String.valueOf(payImpl.getMinAmount());
    }
}
