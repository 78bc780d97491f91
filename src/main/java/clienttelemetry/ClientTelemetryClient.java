/*
 * Sends TelemetryData to a remote telemetry service through the API client framework. A static
 * block builds the API descriptor from a client key and a builder that creates
 * TelemetryServiceClient connections. sendTelemetry wraps one service call in a task.
 */
package clienttelemetry;

import android.content.Context;

import ipc.TelemetryFeatures;

import tasks.Task;

import api.Api;
import api.GoogleApi;

import internal.TaskApiCall;

import common.ClientTelemetry;
import common.TelemetryData;

public final class ClientTelemetryClient extends GoogleApi<Api.ApiOptions.Optional> implements ClientTelemetry {
    /**
     * Client Telemetry API
     */
    private static final Api<Api.ApiOptions.Optional> API;

    private static final Api.ClientKey<TelemetryServiceClient> CLIENT_KEY;

    private static final Api.AbstractClientBuilder<TelemetryServiceClient,
            Api.ApiOptions.Optional> CLIENT_BUILDER;

    static {
        // The key and builder are assigned before API is built, because the Api constructor
        // receives them and would otherwise see null fields.
        CLIENT_KEY = new Api.ClientKey<>();
        CLIENT_BUILDER = new ClientTelemetryClientBuilder();
        API = new Api<>("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);
    }

    public ClientTelemetryClient(Context context) {
        super(context, API, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task<Void> sendTelemetry(final TelemetryData telemetryData) {
        @SuppressWarnings("unchecked") final TaskApiCall build = TaskApiCall.builder()
                .setFeatures(TelemetryFeatures.TELEMETRY_FEATURE)
                .setAutoResolveMissingFeatures(false)
                .setRemoteCall((client, source) -> {
                    ((ClientTelemetryInterface) client.getService()).sendTelemetry(telemetryData);
                    // The task completes as soon as the service call returns, so success means the
                    // data was handed over, not that the service processed it.
                    source.setResult(null);
                }).build();
        return doWrite(build);
    }
}
