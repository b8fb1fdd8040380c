/*
 * Adds a channel check to the sum check: the channel id must resolve to a CardInfo whose range
 * holds the exact sum. If not, the same "not supported" toast is shown for 2000 ms.
 */
package cn.m4399.recharge.control.strategy.impl;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.model.CardInfo;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.CardProvider;
import cn.m4399.recharge.ui.widget.ToastUtil;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * Besides a valid sum, the channel must take it.
 */
public class DefaultStrategy extends BasicStrategy {

    @Override
    public boolean check(FragmentActivity activity, Order order, int id) {
        if (!super.check(activity, order, id)) {
            return false;
        }
        CardInfo card = CardProvider.getCardInfo(id);
        // With range "1-500", a sum of 600 fails. With values "10,20,50", only 10, 20 or 50 pass.
        if (card == null || !card.supportsMoney(order.getMoney())) {
            ToastUtil.showText(activity, FtnnRes.RString("m4399_rec_money_not_supported"), 2000);
            return false;
        }
        return true;
    }
}
