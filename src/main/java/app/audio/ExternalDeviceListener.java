package app.audio;

import java.util.Set;

/**
 * Told by AudioDeviceMonitor when the set of connected external audio inputs changes.
 */
public interface ExternalDeviceListener {

    void onDevicesChanged(Set<ExternalDeviceType> deviceTypes);
}
