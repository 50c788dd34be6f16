package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of a binder interface. Every request parcel starts with the interface token so that
 * the stub's enforceInterface check accepts it.
 */
public class RemoteProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxy(IBinder impl, String interfaceDescriptor) {
        binder = impl;
        descriptor = interfaceDescriptor;
    }

    protected final Parcel obtainRequestParcel() {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(descriptor);
        return request;
    }

    /**
     * The request is always recycled. The response is recycled only when an exception
     * escapes. On success the caller owns the returned response and must recycle it.
     */
    protected final Parcel transactAndRead(int code, Parcel request) throws RemoteException {
        Parcel response = Parcel.obtain();
        try {
            binder.transact(code, request, response, 0);
            response.readException();
        } catch (RuntimeException | RemoteException e) {
            response.recycle();
            throw e;
        } finally {
            request.recycle();
        }
        return response;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }
}
