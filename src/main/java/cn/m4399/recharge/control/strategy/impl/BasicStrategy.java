/*
 * Rejects an order whose sum, read as a whole number, is 0 or less; the player sees a toast for
 * 2000 ms. The subclasses call this check first and add their own.
 */
package cn.m4399.recharge.control.strategy.impl;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.ui.widget.ToastUtil;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * The sum must be a positive whole amount.
 */
public class BasicStrategy implements PayStrategy {

    @Override
    public boolean check(FragmentActivity activity, Order order, int id) {
        // A sum of 0 or -5 fails here; a sum of 1 passes.
        if (order.getMoneyInt() <= 0) {
            ToastUtil.showText(activity, FtnnRes.RString("m4399_rec_money_not_supported"), 2000);
            return false;
        }
        return true;
    }
}
