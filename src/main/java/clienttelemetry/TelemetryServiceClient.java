/*
 * Connection to the telemetry service that gives GmsClient the id 270, the interface descriptor,
 * the start action and the minimum version it needs to bind. Once bound, createServiceInterface
 * turns the returned binder into a ClientTelemetryInterface, and ClientTelemetryClient then calls
 * that interface.
 */
package clienttelemetry;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import ipc.TelemetryFeatures;

import feature.Feature;

import internal.ConnectionCallbacks;
import internal.OnConnectionFailedListener;

import common.ClientSettings;
import common.GmsClient;

public final class TelemetryServiceClient extends GmsClient {
    public TelemetryServiceClient(final Context context, final Looper looper, final ClientSettings gmsSettings, final ConnectionCallbacks connectionCallbacks, final OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 270, gmsSettings, connectionCallbacks, connectionFailedListener);
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean isLocalService() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203390000;
    }

    @Override
    protected final IInterface createServiceInterface(final IBinder binder) {
        // With no binder there is no service to call, so null is returned rather than a proxy.
        if (binder == null) {
            return null;
        }
        // If the binder lives in this process, queryLocalInterface returns the service object
        // itself and calls skip parceling. Otherwise the binder is wrapped in a
        // ClientTelemetryStub, whose descriptor must equal this one.
        final IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (queryLocalInterface instanceof ClientTelemetryInterface) {
            return (ClientTelemetryInterface) queryLocalInterface;
        }
        return new ClientTelemetryStub(binder);
    }

    @Override
    public final Feature[] getFeatures() {
        return TelemetryFeatures.FEATURES;
    }
}
