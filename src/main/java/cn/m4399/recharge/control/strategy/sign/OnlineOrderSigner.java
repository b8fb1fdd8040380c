/*
 * Signs online orders as an MD5 over pay code, uid, money, mark, the player's token and the game
 * key, in that order. Marks are hashed from the uid, the device id and the current time.
 */
package cn.m4399.recharge.control.strategy.sign;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.order.Order;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * Online orders are signed with the player's token.
 */
public class OnlineOrderSigner implements OrderSigner {

    @Override
    public String sign(String payCode, Order order) {
        // Unlike the console signer, the token is part of the hash, so a changed token changes the
        // sign.
        return StringUtils.md5(payCode + order.getUid() + order.getMoney() + order.getMark()
                + order.getToken() + RechargeSettings.getSettings().getGameKey());
    }

    @Override
    public String createMark(String uid, String deviceUuid) {
        // The time in milliseconds makes each call yield a new mark, even for the same uid and
        // device.
        return StringUtils.md5(uid + deviceUuid + System.currentTimeMillis());
    }
}
