package cn.m4399.recharge.ui.fragment.concrete;

import cn.m4399.recharge.control.view.CardInputBinder;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;

/**
 * Pays with the number and password of one prepaid card.
 */
public class SingleCardHitFragment extends TypeFragment {

    public SingleCardHitFragment() {
        layoutName = "m4399_rec_page_card";
    }

    @Override
    public void onNextStep() {
        // Card number and password are read from the page when clicked, into the order passed to
        // startPay.
        payImpl.startPay(new CardInputBinder().bindCardInput(orderInfo, rootView), callbacks);
    }
}
