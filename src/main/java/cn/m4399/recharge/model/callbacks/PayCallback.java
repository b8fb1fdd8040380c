/*
 * Receives the PayResult once a payment ends, whether it succeeded or failed.
 */
package cn.m4399.recharge.model.callbacks;

import cn.m4399.recharge.model.PayResult;

public interface PayCallback {

    void onResult(PayResult result);
}
