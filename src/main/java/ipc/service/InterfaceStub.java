package ipc.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class InterfaceStub extends Binder implements IInterface {

    protected InterfaceStub(String descriptor) {
        // Registers this object under descriptor, so queryLocalInterface in the same process
        // returns it directly instead of going through transactions.
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * Implement this method to handle the transactions that Binder did not consume.
     *
     * @param code The transaction code.
     * @param data Parcel with input data for the action.
     * @param reply Parcel with output data.
     * @param flags Any flags associated with the call.
     * @return True if the transact has been processed.
     */
    protected boolean onCustomTransact(int code,
        Parcel data, Parcel reply, int flags) {
        // Subclasses override this; false makes onTransact report the code as unhandled.
        return false; // Not consumed.
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
        // 0x00FFFFFF is IBinder.LAST_CALL_TRANSACTION. Codes that Binder does not consume still
        // reach onCustomTransact, without the token check.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            // Codes above the last call code go to Binder first.
            boolean consumed = super.onTransact(code, data, reply, flags);
            if (consumed) {
                return true;
            }
        } else {
            // Parcels from the remote side begin with the interface
            // token, which is checked here.
            data.enforceInterface(getInterfaceDescriptor());
        }

        // Give the derived class a chance to consume
        // the call.
        return onCustomTransact(code, data, reply, flags);
    }
}
