/*
 * Client-side binder proxy that writes the TelemetryData into a request parcel and sends it
 * through sendOneway, reading no reply.
 */
package clienttelemetry;

import android.os.IBinder;
import android.os.Parcel;

import app.ipc.BinderProxy;
import ipc.ParcelUtils;

import common.TelemetryData;

public final class ClientTelemetryStub extends BinderProxy implements ClientTelemetryInterface {

    ClientTelemetryStub(IBinder binder) {
        super(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }

    @Override
    public final void sendTelemetry(TelemetryData telemetryData) {
        final Parcel obtainRequestParcel = obtainRequestParcel();
        ParcelUtils.writeParcelable(obtainRequestParcel, telemetryData);
        // Transaction code 1 selects sendTelemetry on the service side.
        sendOneway(1, obtainRequestParcel);
    }
}
