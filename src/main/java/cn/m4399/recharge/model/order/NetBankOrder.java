/*
 * Order variant carrying a bank code, built from base order fields and given its bank code later
 * through setBankCode.
 */
package cn.m4399.recharge.model.order;

public class NetBankOrder extends Order {

    private String bankCode;

    /**
     * The signer is not copied, and bankCode stays null until it is set.
     */
    public NetBankOrder(Order baseOrder) {
        this.user = baseOrder.user;
        this.mark = baseOrder.mark;
        this.money = baseOrder.money;
        this.subject = baseOrder.subject;
        this.extra = baseOrder.extra;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    @Override
    public String toString() {
        return "NetBankOrder: [ " + super.toString() + ", " + bankCode + "]";
    }
}
