package cn.m4399.recharge.ui.fragment.concrete;

import cn.m4399.recharge.model.CardInfo;
import cn.m4399.recharge.model.callbacks.CardFilter;
import cn.m4399.recharge.ui.fragment.abs.MultiCardFragment;

/**
 * Prepaid cards without excess: only the card types that have the sum as a value.
 */
public class MultiCardUnsupFragment extends MultiCardFragment {

    public MultiCardUnsupFragment() {
        layoutName = "m4399_rec_page_multi_card";
        cardFilter = new CardFilter() {
            @Override
            public boolean accept(CardInfo info, String money) {
                // Needs the exact sum: "10,20,50" rejects 30, while the range "10-100" takes it.
                return info.supportsMoney(money);
            }
        };
    }
}
