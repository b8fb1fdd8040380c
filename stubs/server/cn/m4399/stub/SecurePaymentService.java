// Secure-payment module stand-in (cn.m4399.securepayment, service cn.m4399.iab.IabService): a plain billing stand-in binder, an Im4399InAppBillingService.Stub that answers unpaid unless a test says otherwise; its results are Bundles with response_code/response_message signed with the SDK's own SdkSecurity.signPurchase, so SdkSecurity.validateResult accepts them unless a test switch asks for a bad signature.
package cn.m4399.stub;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import cn.m4399.iab.aidl.Im4399InAppBillingCallback;
import cn.m4399.iab.aidl.Im4399InAppBillingService;
import cn.m4399.recharge.utils.SdkSecurity;

public class SecurePaymentService extends Im4399InAppBillingService.Stub {

    private static int nextCode = 1;
    private static String nextMessage = "订单未支付";
    private static boolean badSignature;

    private Im4399InAppBillingCallback callback;

    /** For tests only: the result of the next purchase, and whether its signature is spoiled. */
    public static void answerNext(int code, String message, boolean spoilSignature) {
        nextCode = code;
        nextMessage = message;
        badSignature = spoilSignature;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** Supports channel 89 only. */
    @Override
    public int requestBilling(String packageName, String sdkVersion, String channelId) {
        return "89".equals(channelId) ? 0 : 1;
    }

    /** Answers the registered callback at once: a purchase whose signature fails is refused. */
    @Override
    public void reportResult(String packageName, Bundle purchase) throws RemoteException {
        Bundle result = new Bundle();
        boolean signed = purchase != null && SdkSecurity.validateResult(purchase);
        result.putInt("response_code", signed ? nextCode : 1);
        result.putString("response_message", signed ? nextMessage : "签名错误");
        SdkSecurity.signPurchase(result);
        if (badSignature) {
            result.putString("sdk_sign", "bad");
        }
        answerNext(1, "订单未支付", false);
        callback.onResult(result);
    }

    @Override
    public void registerCallback(Im4399InAppBillingCallback callback) {
        this.callback = callback;
    }

    @Override
    public void unregisterCallback(Im4399InAppBillingCallback callback) {
        this.callback = null;
    }
}
