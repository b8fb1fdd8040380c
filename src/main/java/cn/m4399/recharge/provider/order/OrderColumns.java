/*
 * Holds the name of the order table, built from the game union value in the recharge settings when
 * the class is first loaded.
 */
package cn.m4399.recharge.provider.order;

import android.provider.BaseColumns;

import cn.m4399.recharge.RechargeSettings;

public final class OrderColumns implements BaseColumns {

    public static final String tableName = "porder_"
            + RechargeSettings.getSettings().getGameUnion();
}
