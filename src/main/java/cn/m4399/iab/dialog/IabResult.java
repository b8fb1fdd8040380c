package cn.m4399.iab.dialog;

/**
 * Represents the result of an in-app billing operation. A result is composed of
 * a response code (an integer) and possibly a message string.
 * 
 */
public class IabResult {

    private int    code;
    private String message;

    public IabResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public final int getCode() {
        return code;
    }

    public final String getMessage() {
        return message;
    }

    /**
     * Only code 0 counts as success. Every other code, such as 2 or 6 from BillingHelper, is a
     * failure.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        return "IabResult [mCode=" + code + ", mMessage=" + message + "]";
    }
}
