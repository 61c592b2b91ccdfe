/*
 * Defines a three-method Binder interface for a billing service: whether billing is supported, the
 * owned purchases for a package and type, and a buy intent for a sku. Stub is the service side,
 * decoding each incoming transaction and calling the matching abstract method; Proxy is the client
 * side, writing arguments into a Parcel in a fixed order and calling transact. asInterface picks
 * which of the two a caller gets, and the transaction codes and DESCRIPTOR must match on both ends
 * for a call to reach the right method.
 */
package com.android.vending.billing;

public interface IDummyTest extends android.os.IInterface {

    abstract class Stub extends android.os.Binder implements IDummyTest {
        /**
         * Written by Proxy at the start of every call and checked with enforceInterface in
         * onTransact, so both sides must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.android.vending.billing.IDummyTest";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object so queryLocalInterface on its own binder returns it, letting
            // callers in the same process skip the Parcel round trip.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.android.vending.billing.IDummyTest interface,
         * generating a proxy if needed.
         */
        public static IDummyTest asInterface(android.os.IBinder obj) {
            // A null binder yields null rather than a proxy.
            if ((obj == null)) {
                return null;
            }
            // A binder in this process that implements IDummyTest is returned as is; anything else
            // is wrapped in a Proxy that sends calls across processes.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IDummyTest))) {
                return ((IDummyTest) iin);
            }
            return new IDummyTest.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Each case reads arguments in exactly the order Proxy writes them, calls the
            // implementation, then writes a no-exception header followed by the result; unknown
            // codes go to Binder's default handling.
            switch (code) {
                // Answers with the descriptor so a caller can check which interface it is talking
                // to.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_isBillingSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isBillingSupported();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false; Proxy reads any
                    // nonzero value as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }

                case TRANSACTION_getPurchases: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    android.os.Bundle _result = this.getPurchases(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeBundle(_result);
                    return true;
                }

                case TRANSACTION_getBuyIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    java.lang.String _arg2 = data.readString();
                    java.lang.String _arg3 = data.readString();
                    android.os.Bundle _result = this.getBuyIntent(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeBundle(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes are FIRST_CALL_TRANSACTION plus 0, 1 and 2; if the two ends disagree on a number,
         * a call is routed to the wrong method.
         */
        static final int TRANSACTION_isBillingSupported = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getPurchases = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getBuyIntent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        /**
         * Client-side wrapper around the remote binder; every call follows the same sequence:
         * obtain parcels, write token and arguments, transact, read the exception header, read the
         * result, recycle.
         */
        private static class Proxy implements IDummyTest {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Test the capabilities of the market for in-app billing.
             */
            @Override
            public boolean isBillingSupported() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                // The finally block recycles both parcels even when transact or readException
                // throws, so they go back to the pool on every path.
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isBillingSupported, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply, before the result
                    // is read.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * The owned items of the given type ("inapp" or "subs"): RESPONSE_CODE,
             * INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST.
             */
            @Override
            public android.os.Bundle getPurchases(java.lang.String packageName, java.lang.String type) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(type);
                    mRemote.transact(Stub.TRANSACTION_getPurchases, _data, _reply, 0);
                    _reply.readException();
                    // Reading the Bundle with this class's class loader lets Parcelable values
                    // inside it be instantiated.
                    _result = _reply.readBundle(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * RESPONSE_CODE and the store's BUY_INTENT (a PendingIntent) for the sku.
             */
            @Override
            public android.os.Bundle getBuyIntent(java.lang.String packageName, java.lang.String sku, java.lang.String type, java.lang.String developerPayload) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    // Written as packageName, sku, type, developerPayload, matching the four
                    // readString calls in onTransact one for one.
                    _data.writeString(sku);
                    _data.writeString(type);
                    _data.writeString(developerPayload);
                    mRemote.transact(Stub.TRANSACTION_getBuyIntent, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readBundle(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * Reaches the service through TRANSACTION_isBillingSupported; Proxy implementations may throw
     * RemoteException when the remote process fails.
     */
    boolean isBillingSupported() throws android.os.RemoteException;

    android.os.Bundle getPurchases(java.lang.String packageName, java.lang.String type) throws android.os.RemoteException;

    android.os.Bundle getBuyIntent(java.lang.String packageName, java.lang.String sku, java.lang.String type, java.lang.String developerPayload) throws android.os.RemoteException;
}
