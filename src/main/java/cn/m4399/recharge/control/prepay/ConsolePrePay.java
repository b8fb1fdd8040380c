/*
 * A PrePay whose start does nothing, chosen by PrePayFactory for console games.
 */
package cn.m4399.recharge.control.prepay;

import android.content.Context;

/**
 * 主机预处理类，不做任何预处理。
 */
public class ConsolePrePay implements PrePay {

    @Override
    public void start(Context activity) {
    }
}
