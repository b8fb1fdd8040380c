/*
 * Carries one callback with an optional Bundle from one process to another over Binder. Stub is
 * the receiving side: a subclass implements onResult, and onTransact unpacks each incoming parcel
 * into that call. asInterface returns a Stub directly when it lives in the same process, and
 * otherwise wraps the binder in Proxy, which writes the call into a parcel and transacts it. Proxy
 * and Stub must agree on the descriptor token, the transaction code and the int flag that comes
 * before the Bundle.
 */
package cn.m4399.iab.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// The callback service for remote.
public interface Im4399InAppBillingCallback extends IInterface {

    /**
     * May receive null, because a 0 flag on the wire stands for "no bundle sent".
     */
    void onResult(Bundle result) throws RemoteException;

    abstract class Stub extends Binder implements Im4399InAppBillingCallback {

        private static final String DESCRIPTOR = "cn.m4399.iab.aidl.Im4399InAppBillingCallback";

        static final int TRANSACTION_ON_RESULT = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface find it, so
            // callers in the same process skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static Im4399InAppBillingCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result means obj is a Stub in this process, so it is called directly
            // without a transaction.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof Im4399InAppBillingCallback) {
                return (Im4399InAppBillingCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_ON_RESULT:
                    // Checks that the parcel starts with the matching interface token before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    Bundle msg = null;
                    // The presence flag is 1 before a serialized Bundle and 0 for null, mirroring
                    // Proxy.onResult.
                    if (0 != data.readInt()) {
                        msg = Bundle.CREATOR.createFromParcel(data);
                    }
                    this.onResult(msg);
                    reply.writeNoException();
                    return true;
            }

            // Codes not handled here fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements Im4399InAppBillingCallback {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(Bundle msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (null != msg) {
                        data.writeInt(1);
                        msg.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make this a synchronous call that blocks until the remote onTransact
                    // returns.
                    remote.transact(TRANSACTION_ON_RESULT, data, reply, 0);
                    // Rethrows any exception the remote side wrote into the reply.
                    reply.readException();
                } finally {
                    // The finally block returns both parcels to the pool even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
