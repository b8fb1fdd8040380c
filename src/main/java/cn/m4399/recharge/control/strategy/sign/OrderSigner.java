package cn.m4399.recharge.control.strategy.sign;

import cn.m4399.recharge.model.order.Order;

/**
 * Signs the pay requests of one channel's orders.
 */
public interface OrderSigner {

    /**
     * @return the sdk_sign of an order request through the channel payCode
     */
    String sign(String payCode, Order order);

    String createMark(String uid, String deviceUuid);
}
