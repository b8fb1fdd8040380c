package cn.m4399.recharge.control.strategy.impl;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.model.order.Order;

/**
 * Checks an order before it is paid through a channel.
 */
public interface PayStrategy {

    /**
     * @return true if the order can be paid; otherwise the player has been told why
     */
    boolean check(FragmentActivity activity, Order order, int id);
}
