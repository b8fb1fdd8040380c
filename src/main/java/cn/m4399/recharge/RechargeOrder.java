/*
 * Holds the four strings handed back to the game: pay code, order id, money and subject. They are
 * fixed at construction, and toString prints them in that order.
 */
package cn.m4399.recharge;

/**
 * The order as the game sees it in results and delivery checks.
 */
public class RechargeOrder {

    private final String payCode;
    private final String orderId;
    private final String money;
    private final String subject;

    public RechargeOrder(String payCode, String orderId, String money, String subject) {
        this.payCode = payCode;
        this.orderId = orderId;
        this.money = money;
        this.subject = subject;
    }

    public String getPayCode() {
        return payCode;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getMoney() {
        return money;
    }

    public String getSubject() {
        return subject;
    }

    @Override
    public String toString() {
        // Used as the text the example prints for delivery checks.
        return "RechargeOrder: [" + payCode + ", " + orderId + ", " + money + ", " + subject + "]";
    }
}
