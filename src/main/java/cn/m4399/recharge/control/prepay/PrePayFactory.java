/*
 * Picks the pre-payment step from settings: ConsolePrePay for console games and OnlinePrePay
 * otherwise, with a new instance on each call.
 */
package cn.m4399.recharge.control.prepay;

import cn.m4399.recharge.RechargeSettings;

public class PrePayFactory {
    public static PrePay create() {
        return RechargeSettings.getSettings().isConsoleGame()
                ? new ConsolePrePay()
                : new OnlinePrePay();
    }
}
