package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Server side of the interface. It attaches itself under the descriptor, so queryLocalInterface in
 * the same process returns this object.
 */
public class RemoteStub extends Binder implements IInterface {
    protected RemoteStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above 0xFFFFFF (LAST_CALL_TRANSACTION) are system transactions and go to Binder
        // first. Only codes in the user range must carry the interface token.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }
        return onInternalTransact(code, data, reply, flags);
    }

    /**
     * Hook called by {@link #onTransact(int, Parcel, Parcel, int)} after the interface token has been checked,
     * or, for codes above 0xFFFFFF, after the default handling did not consume the transaction.
     *
     * @param code the code of the performed transaction
     * @param data the data sent to the transaction
     * @param reply the reply storage to be filled by the transaction, if any
     * @param flags additional information about the transaction
     * @return true, if the transaction was handled, otherwise false
     * @throws RemoteException on error during execution
     */
    @SuppressWarnings("unused")
    protected boolean onInternalTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }
}
