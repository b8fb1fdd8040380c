package cn.m4399.recharge.ui.fragment.concrete;

import cn.m4399.recharge.control.view.WyConfirmBinder;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

/**
 * Net bank: the next step confirms the sum and chooses the bank.
 */
public class WyFragment extends TypeFragment {

    private final WyConfirmBinder confirmBinder = new WyConfirmBinder();

    @Override
    protected void initViews() {
        super.initViews();
        confirmBinder.bindNextButton(rootView);
    }

    @Override
    public void onNextStep() {
        // Confirms the order sum itself; the bank is chosen in the confirm step under this channel
        // id.
        confirmBinder.showConfirm(mId, orderInfo.getMoney(), fragmentListener);
    }
}
