/*
 * Defines a Binder contract for a billing service in another process: register and unregister a
 * callback, request billing with package, SDK version and channel strings, and report a purchase
 * Bundle. Stub, on the service side, maps each transaction code to the matching abstract method.
 * Proxy, on the client side, writes the arguments in the same order and sends them. Callbacks
 * cross as binders, so the service receives an Im4399InAppBillingCallback through which it can
 * later call onResult back into the client. The codes are FIRST_CALL_TRANSACTION plus 0 to 3, and
 * both sides must keep that numbering and the argument order in step.
 */
package cn.m4399.iab.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// The requesting service for remote.
public interface Im4399InAppBillingService extends IInterface {
    /**
     * The returned int is produced by the Stub implementation and travels back in the reply after
     * the no-exception header.
     */
    int requestBilling(String packageName, String sdkVersion, String channelId)
            throws RemoteException;

    void reportResult(String packageName, Bundle purchase) throws RemoteException;

    void registerCallback(Im4399InAppBillingCallback callback) throws RemoteException;

    void unregisterCallback(Im4399InAppBillingCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements Im4399InAppBillingService {

        private static final String DESCRIPTOR = "cn.m4399.iab.aidl.Im4399InAppBillingService";
        /**
         * Stub and Proxy share these codes. Renumbering one without the other would route calls to
         * the wrong method.
         */
        static final int TRANSACTION_REGISTER_CALLBACK = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_UNREGISTER_CALLBACK =
                IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_REQUEST_BILLING = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_REPORT_RESULT = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static Im4399InAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof Im4399InAppBillingService) {
                return (Im4399InAppBillingService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case TRANSACTION_REGISTER_CALLBACK:
                    data.enforceInterface(DESCRIPTOR);
                    // The binder read here belongs to the caller's callback. asInterface wraps it
                    // in a callback Proxy unless that callback lives in this process, and a null
                    // binder yields null.
                    registerCallback(Im4399InAppBillingCallback.Stub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_UNREGISTER_CALLBACK:
                    data.enforceInterface(DESCRIPTOR);
                    // For a remote binder, asInterface builds a new Proxy on each call. The object
                    // passed here is therefore a different instance from the one given to
                    // registerCallback, though both wrap the binder read from the parcel.
                    unregisterCallback(Im4399InAppBillingCallback.Stub
                            .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_REQUEST_BILLING:
                    data.enforceInterface(DESCRIPTOR);

                    // Java evaluates arguments left to right, so the strings are read in the order
                    // the proxy writes them: package, SDK version, channel id.
                    int ret = this.requestBilling(data.readString(), data.readString(),
                            data.readString());
                    reply.writeNoException();
                    // The int follows the no-exception header, which is why the proxy calls
                    // readException before readInt.
                    reply.writeInt(ret);
                    return true;
                case TRANSACTION_REPORT_RESULT:
                    data.enforceInterface(DESCRIPTOR);

                    String packageName = data.readString();
                    // The package name comes before the presence flag and bundle; the proxy writes
                    // them in the same order.
                    Bundle purchase =  0 != data.readInt() ?
                            Bundle.CREATOR.createFromParcel(data) : null;

                    this.reportResult(packageName, purchase);
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    // Answers the framework's query for this interface's descriptor.
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements Im4399InAppBillingService {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(Im4399InAppBillingCallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback's binder so the service can call back into this process.
                    // A null callback is sent as a null binder.
                    data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    remote.transact(TRANSACTION_REGISTER_CALLBACK, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(Im4399InAppBillingCallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    remote.transact(TRANSACTION_UNREGISTER_CALLBACK, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int requestBilling(String packageName, String sdkVersion, String channelId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int ret;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    data.writeString(packageName);
                    data.writeString(sdkVersion);
                    data.writeString(channelId);

                    remote.transact(TRANSACTION_REQUEST_BILLING, data, reply, 0);
                    reply.readException();
                    // Read only after readException, so a remote failure throws before any value
                    // is taken.
                    ret = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                // ret is set only on the success path, so an exception skips this return entirely.
                return ret;
            }

            @Override
            public void reportResult(String packageName, Bundle purchase) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    data.writeString(packageName);
                    // Uses the same 1/0 presence-flag convention that Stub's
                    // TRANSACTION_REPORT_RESULT branch reads.
                    if (null != purchase) {
                        data.writeInt(1);
                        purchase.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    remote.transact(TRANSACTION_REPORT_RESULT, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
