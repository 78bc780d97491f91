package ipc.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class InterfaceProxy implements IInterface {

    private final String descriptor;
    private final IBinder binder;

    protected InterfaceProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    /**
     * Obtains a Parcel with the interface token already written.
     *
     * @return Parcel for the request.
     */
    protected final Parcel obtainRequestParcel() {
        final Parcel data = Parcel.obtain();
        // The token goes first because the stub's enforceInterface reads it before any argument.
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * Transacts on the Binder and recycles the input Parcel.
     *
     * @param code The action identifier.
     * @param data Parcel with input data for the action.
     * @return A Parcel with the results of the action.
     * @throws RemoteException If the transaction fails.
     */
    protected final Parcel transactAndRead(int code, Parcel data)
        throws RemoteException {
        // data is always recycled. On success the caller owns reply and must recycle it. On a
        // RuntimeException, including one rethrown by readException from the remote side, reply is
        // recycled before the rethrow.
        final Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, data, reply, 0);
            reply.readException();
        } catch (RuntimeException ex) {
            reply.recycle();
            throw ex;
        } finally {
            data.recycle();
        }
        return reply;
    }
}
