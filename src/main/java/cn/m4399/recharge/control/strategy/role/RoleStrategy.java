/*
 * Builds a PayModel whose role info is the player's name and server, formatted from Order. It is
 * shown only for online games.
 */
package cn.m4399.recharge.control.strategy.role;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.PayModel;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * Online players show their account and server; console players have no role to show.
 */
public class RoleStrategy {

    public static PayModel getInstance() {
        // Read once when the model is made; changing the console flag later does not change this
        // model.
        final boolean online = !RechargeSettings.getSettings().isConsoleGame();
        return new PayModel() {
            @Override
            public boolean hasRoleInfo() {
                return online;
            }

            @Override
            public CharSequence getRoleInfo() {
                // Reads Order on each call, so the text follows the current order rather than the
                // one present when the model was made.
                Order order = Order.getInstance();
                return String.format(FtnnRes.RStringStr("m4399_rec_role_info"), order.getUname(),
                        order.getServer());
            }
        };
    }
}
