package app.ipc;

/** Base class for binder stubs that receive calls from clients. */
public class BinderStub extends android.os.Binder implements android.os.IInterface {

    protected BinderStub(String descriptor) {
        // Registers this object as the local interface for the descriptor
        this.attachInterface(this, descriptor);
    }

    @Override
    public android.os.IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
        // Codes above LAST_CALL_TRANSACTION are system transactions; only when Binder declines one
        // does handleTransaction get it.
        if (code > LAST_CALL_TRANSACTION) {
            // System transaction codes are first handled by Binder itself
            return super.onTransact(code, data, reply, flags) || handleTransaction(code, data, reply, flags);
        } else {
            // Call codes must carry this interface's token
            data.enforceInterface(this.getInterfaceDescriptor());
            // Reached only after enforceInterface accepts the token, which throws on a mismatched
            // descriptor.
            return handleTransaction(code, data, reply, flags);
        }
    }

    /** Callback that handle all calls that goes through this stub. */
    protected boolean handleTransaction(int code, android.os.Parcel data, android.os.Parcel reply, int flags) {
        // Subclasses must override this; unchanged, every call throws a NullPointerException.
        throw null;
    }
}
