/*
 * Server-side base for binder calls. The constructor registers this object under the given
 * descriptor. onTransact checks that call codes up to LAST_CALL_TRANSACTION carry that descriptor
 * as the interface token before passing them to onRemoteTransact. Higher codes first go to
 * Binder's default handling and reach onRemoteTransact only if that handling returns false.
 */
package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderStub extends Binder implements IInterface {
    protected BinderStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    protected abstract boolean onRemoteTransact(int code, Parcel data, Parcel reply, int flags);

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }
        return onRemoteTransact(code, data, reply, flags);
    }
}
