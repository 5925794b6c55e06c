package com.zenvira.whitenoise.library;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface WNSInterface extends IInterface {

    java.lang.String DESCRIPTOR = "com.zenvira.whitenoise.library.WNSInterface";

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements WNSInterface {

        /**
         * Both sides must use the same code for exit. It is the first user transaction code.
         */
        static final int TRANSACTION_exit = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.zenvira.whitenoise.library.WNSInterface interface,
         * generating a proxy if needed.
         */
        public static WNSInterface asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }

            // A binder from the same process returns the stub itself, so calls skip parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof WNSInterface))) {
                return ((WNSInterface)iin);
            }

            return new Proxy(obj);
        }

        /**
         * Returns the local binder instance.
         * @return The java instance.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Dispatches incoming transactions to the local implementation. */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            java.lang.String descriptor = DESCRIPTOR;
            // Only user transaction codes carry the descriptor token written by the proxy's
            // writeInterfaceToken. System codes are not checked.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }

            switch (code) {
                // Answers a descriptor query with this interface's name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }

                case TRANSACTION_exit: {
                    exit();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes this interface does not define fall back to the Binder default
                    // handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * WhiteNoiseService interface implementation: Proxy that forwards calls to remote sources.
         */
        private static class Proxy implements WNSInterface {

            /** The remote source. */
            private IBinder mRemote;

            /**
             * Constructs the proxy to the remote binder.
             * @param remote The remote to implement calls.
             */
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            /**
             * Returns this proxy's remote object.
             * @return The local remote.
             */
            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override public void exit() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_exit, _data, _reply, 0);
                    // Rethrows here any exception the remote side wrote in place of
                    // writeNoException.
                    _reply.readException();
                } finally {
                    // Recycled in finally, so both parcels go back to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void exit() throws android.os.RemoteException;

    /**
     * No-op implementation. asBinder returns null, so it is not backed by any binder.
     */
    class Default implements WNSInterface {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override public void exit()
        {
        }

    }
}
