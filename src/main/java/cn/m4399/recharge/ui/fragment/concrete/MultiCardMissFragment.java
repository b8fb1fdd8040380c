package cn.m4399.recharge.ui.fragment.concrete;

import cn.m4399.recharge.model.CardInfo;
import cn.m4399.recharge.model.MoneyRange;
import cn.m4399.recharge.model.callbacks.CardFilter;
import cn.m4399.recharge.ui.fragment.abs.MultiCardFragment;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * Prepaid cards when excess is allowed: every card type with a value that covers the sum.
 */
public class MultiCardMissFragment extends MultiCardFragment {

    public MultiCardMissFragment() {
        // Shares its layout with MultiCardUnsupFragment; only the filter differs.
        layoutName = "m4399_rec_page_multi_card";
        cardFilter = new CardFilter() {
            @Override
            public boolean accept(CardInfo info, String money) {
                // A type is listed when some value reaches the sum. For example, "10,20,50" with
                // 30 is listed through 50, but with 60 it is not.
                return new MoneyRange(info.config.moneyRange)
                        .getMinFor(StringUtils.str2Int(money, -1)) != -1;
            }
        };
    }
}
