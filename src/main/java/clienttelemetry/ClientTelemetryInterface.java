/*
 * Service contract with one call that passes a TelemetryData to the telemetry service.
 */
package clienttelemetry;

import android.os.IInterface;

import common.TelemetryData;

public interface ClientTelemetryInterface extends IInterface {
    void sendTelemetry(TelemetryData telemetryData);
}
