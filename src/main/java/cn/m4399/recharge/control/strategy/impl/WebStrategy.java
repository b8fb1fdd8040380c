/*
 * Adds a network check after the sum and channel checks. With no active network, or one not
 * connected, the player sees a "no network" toast for 2000 ms.
 */
package cn.m4399.recharge.control.strategy.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.ui.widget.ToastUtil;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * Pay pages also need a network connection.
 */
public class WebStrategy extends DefaultStrategy {

    @Override
    public boolean check(FragmentActivity activity, Order order, int id) {
        if (!super.check(activity, order, id)) {
            return false;
        }
        // Asks ConnectivityManager for the active network; null means the device has none.
        NetworkInfo network = ((ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Both null and a network that is present but not connected fail.
        if (network == null || !network.isConnected()) {
            ToastUtil.showText(activity, FtnnRes.RString("m4399_rec_result_no_network"), 2000);
            return false;
        }
        return true;
    }
}
