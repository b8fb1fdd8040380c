/*
 * Order variant that adds a card number and password to fields copied from an existing order.
 */
package cn.m4399.recharge.model.order;

public class CardOrder extends Order {

    private String cardNo;
    private String cardPwd;

    /**
     * Copies every base field except the signer, which stays null, so sign() here logs an error
     * and returns null.
     */
    public CardOrder(Order baseOrder, String cardNo, String cardPwd) {
        this.user = baseOrder.user;
        this.mark = baseOrder.mark;
        this.money = baseOrder.money;
        this.extra = baseOrder.extra;
        this.subject = baseOrder.subject;

        this.cardNo = cardNo;
        this.cardPwd = cardPwd;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getCardPwd() {
        return cardPwd;
    }

    @Override
    public String toString() {
        // the card password is masked so it never reaches the logs
        return "CardOrder: [ " + super.toString() + ", " + cardNo + ", " + "******" + "]";
    }
}
