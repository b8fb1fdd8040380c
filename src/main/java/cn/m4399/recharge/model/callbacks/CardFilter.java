package cn.m4399.recharge.model.callbacks;

import cn.m4399.recharge.model.CardInfo;

/**
 * Decides which card types a multi-card page lists.
 */
public interface CardFilter {

    /**
     * money is the order sum as text; returning true lists the card type.
     */
    boolean accept(CardInfo info, String money);
}
