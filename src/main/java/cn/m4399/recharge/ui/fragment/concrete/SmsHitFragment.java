/*
 * SMS page whose shown and confirmed sum come from getPayMoney, which is the order sum here and
 * the covering amount in SmsMissFragment. The button hands the channel id and that sum to the
 * confirm binder.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import cn.m4399.recharge.control.view.SmsConfirmBinder;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

/**
 * SMS pay of the order sum; the next step confirms it.
 */
public class SmsHitFragment extends TypeFragment {

    private final SmsConfirmBinder confirmBinder = new SmsConfirmBinder();

    @Override
    protected void initViews() {
        super.initViews();
        // Replaces the order sum the base class showed.
        showSum(getPayMoney());
        confirmBinder.bindNextButton(rootView);
    }

    protected String getPayMoney() {
        return orderInfo.getMoney();
    }

    @Override
    public void onNextStep() {
        confirmBinder.showConfirm(mId, getPayMoney(), fragmentListener);
    }
}
