package cn.m4399.recharge.control.prepay;

import android.content.Context;

/**
 * 预处理接口类，用于充值前的预处理动作，比如悠币账户余额查询等。
 */
public interface PrePay {
    /**
     * 开始预处理。
     *
     * @param activity 充值界面所在 Activity。
     */
    void start(final Context activity);
}
