package app.ipc;

/** Proxy that sends data through IPC over the given binder. */
public class BinderProxy implements android.os.IInterface {

    private final android.os.IBinder binder;
    private final String descriptor;

    protected BinderProxy(android.os.IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public android.os.IBinder asBinder() {
        return this.binder;
    }

    /** Creates a pre-packed parcel for requests. */
    protected final android.os.Parcel obtainRequestParcel() {
        android.os.Parcel data = android.os.Parcel.obtain();
        // The token must come first and match the stub's descriptor, or the stub's
        // enforceInterface rejects the call.
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    /** Sends the request and ensures that no error is thrown. Recycles the request parcel. */
    protected final void transactAndRead(int code, android.os.Parcel data) throws android.os.RemoteException {
        android.os.Parcel reply = android.os.Parcel.obtain();

        try {
            this.binder.transact(code, data, reply, 0); // Invokes the call on the transport
            // The reply is recycled right after this, so only calls without a return value fit
            // here.
            reply.readException(); // Throws the exception read to the client
        } finally {
            // Both parcels are recycled even on failure; callers must not touch data after this
            // call.
            data.recycle();
            reply.recycle();
        }
    }

    /** Sends the request one-way with the given call code. Recycles the request parcel. */
    protected final void sendOneway(int code, android.os.Parcel data) {
        try {
            try {
                int flags = android.os.IBinder.FLAG_ONEWAY;
                // One-way calls return without waiting, so no reply parcel is passed.
                this.binder.transact(code, data, null, flags); // Invokes the call on the transport
            } finally {
                data.recycle();
            }
        } catch (Throwable throwable) {
            // Lets a checked RemoteException escape this method, which declares none.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates unchanged; this
        // never returns.
        throw (T) thrown;
    }
}
