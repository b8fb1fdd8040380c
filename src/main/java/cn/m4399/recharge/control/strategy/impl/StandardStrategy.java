/*
 * Adds one check after the sum and channel checks: the device must report the telephony feature.
 */
package cn.m4399.recharge.control.strategy.impl;

import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.model.order.Order;

/**
 * SMS pays also need a phone.
 */
public class StandardStrategy extends DefaultStrategy {

    @Override
    public boolean check(FragmentActivity activity, Order order, int id) {
        // The feature is queried only after the checks in the super class pass.
        return super.check(activity, order, id) && activity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
