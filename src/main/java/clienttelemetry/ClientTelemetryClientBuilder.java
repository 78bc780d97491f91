/*
 * Creates the TelemetryServiceClient connection for the telemetry API when the framework calls
 * build with the connection's context, looper, settings and callbacks.
 */
package clienttelemetry;

import android.content.Context;
import android.os.Looper;

import api.Api;

import internal.ConnectionCallbacks;
import internal.OnConnectionFailedListener;

import common.ClientSettings;

final class ClientTelemetryClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client build(final Context context, final Looper looper, final ClientSettings settings, final Object o, final ConnectionCallbacks connectionCallbacks, final OnConnectionFailedListener connectionFailedListener) {
        // The options object o is ignored, because the API takes no options.
        return new TelemetryServiceClient(context, looper, settings, connectionCallbacks, connectionFailedListener);
    }
}
