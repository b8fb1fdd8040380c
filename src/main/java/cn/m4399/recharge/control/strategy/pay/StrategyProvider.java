/*
 * Returns a fresh CardStrategy each call, typed as the nested interface that extends the impl
 * PayStrategy.
 */
package cn.m4399.recharge.control.strategy.pay;

import cn.m4399.recharge.control.strategy.impl.CardStrategy;

/**
 * Gives the pay pages their strategy.
 */
public class StrategyProvider {

    public static PayStrategy getPayStrategy() {
        return new CardStrategy();
    }

    /**
     * Extending the impl interface is what lets CardStrategy be returned under this type.
     */
    public interface PayStrategy extends cn.m4399.recharge.control.strategy.impl.PayStrategy {
    }
}
