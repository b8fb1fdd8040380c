/*
 * Adds a card check to the sum check: the channel must exist and one of its values must be at
 * least the sum.
 */
package cn.m4399.recharge.control.strategy.impl;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.strategy.pay.StrategyProvider;
import cn.m4399.recharge.model.CardInfo;
import cn.m4399.recharge.model.MoneyRange;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.provider.CardProvider;

/**
 * A prepaid card must have a value that covers the sum.
 */
public class CardStrategy extends BasicStrategy implements StrategyProvider.PayStrategy {

    @Override
    public boolean check(FragmentActivity activity, Order order, int id) {
        CardInfo card = CardProvider.getCardInfo(id);
        // The checks short-circuit in order. With range "10,20,50", a sum of 30 finds 50 and
        // passes, while a sum of 60 finds none, gets -1 and fails.
        return super.check(activity, order, id) && card != null
                && new MoneyRange(card.config.moneyRange).getMinFor(order.getMoneyInt()) != -1;
    }
}
