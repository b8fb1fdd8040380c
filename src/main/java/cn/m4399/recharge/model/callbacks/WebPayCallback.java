/*
 * Callback for a web payment's outcome: success, cancellation, or error.
 */
package cn.m4399.recharge.model.callbacks;

public interface WebPayCallback {

    void onSuccess(String msg);

    void onCancel();

    void onError(int errorCode, String errorMessage);
}
