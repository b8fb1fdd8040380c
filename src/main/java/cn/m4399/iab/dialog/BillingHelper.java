package cn.m4399.iab.dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.m4399.iab.aidl.Im4399InAppBillingCallback;
import cn.m4399.iab.aidl.Im4399InAppBillingService;
import cn.m4399.recharge.utils.SdkSecurity;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * Simple billing helper. Interact with remote billing service.
 */
public class BillingHelper {

    /**
     * This service is bound inside the "cn.m4399.securepayment" package.
     */
    private final String serviceClassName = "cn.m4399.iab.IabService";
    private Context      mContext;
    private boolean      isSetUp;

    private Im4399InAppBillingService     billingService;
    private ServiceConnection             serviceConnection;
    private Im4399InAppBillingCallback.Stub purchaseCallback;

    public BillingHelper(Context context) {
        this.mContext = context;
    }

    /**
     * Connect to IAP service implemented in "securepayment" plugin through
     * {@link #billingService}. Call {@link #dispose()} after usage.
     * 
     * @param listener Listener to receiving setup results.
     */
    public void startSetup(Callback.Setup listener) {
        // A second setup disposes the first one. Note that dispose unbinds only when a service is
        // connected.
        if (isSetUp) {
            // Setup twice, just clear first.
            FtnnLog.v("IabHelper", "IAB helper is already set up. Shutdown it!");
            dispose();
        }

        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = Im4399InAppBillingService.Stub.asInterface(service);
                FtnnLog.v("IabHelper", "Im4399InAppBillingService connected...");
                if (listener != null) {
                    // Code 0 is success, matching IabResult.isSuccess.
                    IabResult result = new IabResult(0, "Success to connect remote service");
                    listener.onSetupFinished(result);
                    // setup flag.
                    isSetUp = true;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After this, billingService is null until a new setup connects again.
                billingService = null;
                isSetUp = false;
                FtnnLog.v("IabHelper", "Im4399InAppBillingService disconnected...");
            }
        };

        Intent serviceIntent = new Intent();
        serviceIntent.setClassName("cn.m4399.securepayment", serviceClassName);
        PackageManager pm = mContext.getPackageManager();
        // Checking first lets a missing plugin report code 2 at once, without trying to bind.
        if (pm.resolveService(serviceIntent, 0) != null) {
            // If the service exists, bind it.
            boolean success = false;
            try {
                // Bind to in-app billing service implemented in the securepayment plugin
                success = mContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                e.printStackTrace();
                FtnnLog.e("%s", e.getMessage());
            }
            // Both a false return and a SecurityException end here with code 2. On success, the
            // result arrives later in onServiceConnected.
            if (!success) {
                // Service exist but can not be bound.
                listener.onSetupFinished(new IabResult(2, getString("m4399_rec_iab_bind_service_error")));
            }
        } else {
            listener.onSetupFinished(new IabResult(2, getString("m4399_rec_iab_no_remote_service")));
        }
    }

    /**
     * Unbind the {@link #serviceConnection}.
     */
    public void dispose() {
        // Unbinds only while connected. serviceConnection is always cleared, so repeated calls are
        // harmless.
        if (billingService != null) {
            if (mContext != null && serviceConnection != null) {
                mContext.unbindService(serviceConnection);
            }
            billingService = null;
            FtnnLog.v("IabHelper", "Unbind the in-app billing service...");
        }
        serviceConnection = null;
    }

    /**
     * Ask the remote service whether in-app billing of the given type is supported.
     * 
     * @param type The billing type to check.
     * @return The check result.
     */
    public IabResult isBillingSupported(String type) {
        // Needs a connected service, so call it only after setup reported success. Remote code 0
        // gives result 0. Any other remote code gives 2, and an IPC failure gives 6.
        IabResult result = null;
        try {
            int remoteCode = billingService.requestBilling(getPackageName(),
                    getString("m4399_rec_sdk_version"), type);

            if (remoteCode != 0) {
                FtnnLog.v("IabHelper", "In-app billing is not supported " + type + ": " + remoteCode);
                result = new IabResult(2,
                        getString("m4399_rec_iab_support_error"));
            } else {
                result = new IabResult(0, "In-app billing support " + type);
            }
        } catch (RemoteException e) {
            FtnnLog.v("IabHelper", "Set up remote service error: " + e.getMessage());
            result = new IabResult(6,
                    getString("m4399_rec_iab_remote_ipc_error"));
        }
        return result;
    }

    /**
     * Begin purchase flow by tell IAP service, which implemented in plugin
     * "securepayment" the order params.
     * 
     * @param activity
     * @param params The order params.
     * @param callback Listener to receiving purchasing result.
     */
    public void launchPurchaseFlow(Activity activity, Bundle params, final Callback.Purchase callback) {
        // Registers the result callback first, then sends the order, so a quick reply still has a
        // listener. Each call replaces the stored callback.
        FtnnLog.v("IabHelper", "Launch in-app billing flow.");

        // Register callback interface.
        purchaseCallback = new Im4399InAppBillingCallback.Stub() {

            @Override
            public void onResult(Bundle result) throws RemoteException {
                FtnnLog.v("IabHelper", "Received purchasing result: " + result.toString());
                IabResult iabResult = null;
                // Only a bundle that passes validateResult supplies the code and message. Anything
                // else becomes code 13.
                if (SdkSecurity.validateResult(result)) {
                    // Data checked.
                    int code = result.getInt("response_code");
                    String message = result.getString("response_message");
                    iabResult = new IabResult(code, message);
                } else {// Validation failed.
                    iabResult = new IabResult(13,
                            getString("m4399_rec_iab_validate_error"));
                }
                // The callback hears the result before the stub is unregistered.
                callback.onPurchaseFinished(iabResult);
                // After completing purchase, unregister callback.
                if (billingService != null) {
                    billingService.unregisterCallback(purchaseCallback);
                }
            }
        };
        try {
            billingService.registerCallback(purchaseCallback);
        } catch (RemoteException e) {// Register failed.
            // A failed register reports code 5.
            callback.onPurchaseFinished(new IabResult(5,
                    getString("m4399_rec_iab_validate_error")));
        }

        // Start the remote in-app billing purchase flow.
        try {
            FtnnLog.v("IabHelper", "The order parameters: " + params);
            // The order goes out under this app's package name. An IPC failure reports code 3.
            billingService.reportResult(getPackageName(), params);
        } catch (RemoteException e) {
            callback.onPurchaseFinished(new IabResult(3,
                    getString("m4399_rec_iab_remote_ipc_error")));
        }
    }

    private String getPackageName() {
        return mContext.getPackageName();
    }

    /**
     * Empty or null names give null instead of a resource lookup.
     */
    private String getString(String name) {
        if (!TextUtils.isEmpty(name)) {
            return FtnnRes.RStringStr(name);
        }
        return null;
    }
}
