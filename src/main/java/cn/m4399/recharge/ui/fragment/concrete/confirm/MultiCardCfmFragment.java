package cn.m4399.recharge.ui.fragment.concrete.confirm;

import cn.m4399.recharge.control.view.CardInputBinder;

/**
 * Takes the number and password of the chosen card type and pays the confirmed sum.
 */
public class MultiCardCfmFragment extends SmsCfmFragment {

    public MultiCardCfmFragment() {
        layoutName = "m4399_rec_page_card";
    }

    @Override
    public void onNextStep() {
        // The card input goes into the order with the confirmed money, not the original sum.
        payImpl.startPay(new CardInputBinder().bindCardInput(confirmedOrder(), rootView), callbacks);
    }
}
