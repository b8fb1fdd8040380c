package cn.m4399.recharge.model.callbacks;

/**
 * Pay result listener: success with a message, user cancel, or error with a code.
 */
public interface PayCallback2 {

    void onSuccess(String msg);

    void onCancel();

    void onError(int errorCode, String errorMessage);
}
