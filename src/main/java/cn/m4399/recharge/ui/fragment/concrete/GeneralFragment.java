package cn.m4399.recharge.ui.fragment.concrete;

import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

/**
 * A page whose button pays the sum right away.
 */
public class GeneralFragment extends TypeFragment {

    @Override
    public void onNextStep() {
        // Pays the page's order as is, with no extra input.
        payImpl.startPay(orderInfo, callbacks);
    }
}
