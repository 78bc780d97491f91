/*
 * Keeps one monitor, made by init and read by getInstance, that tracks which external audio inputs
 * are plugged in. start registers the device callback and checks the inputs at once; each added or
 * removed event then rebuilds the whole set from the current input list. The listener hears only
 * when the rebuilt set differs from the last one. release unregisters the callback, and while
 * stopped update does nothing. The synchronized methods share started and deviceTypes under one
 * lock.
 */
package app.audio;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.EnumSet;
import java.util.Set;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * Watches the audio inputs through AudioManager's device callback while started, and tells the
 * listener the set of connected external device types each time it changes.
 */
public final class AudioDeviceMonitor {

    private static final Logger2 LOG = LoggerFactory.getLogger(AudioDeviceMonitor.class);

    /**
     * Null until init runs, so getInstance must not be used before it.
     */
    private static AudioDeviceMonitor instance = null;

    private final AudioManager audioManager;

    private final ExternalDeviceListener listener;

    /**
     * The set last reported. A change made while stopped is reported on the next start.
     */
    private Set<ExternalDeviceType> deviceTypes = EnumSet.noneOf(ExternalDeviceType.class);

    private boolean started = false;

    /**
     * Both callbacks ignore the arrays they get and rescan every input in update, so additions and
     * removals take one path.
     */
    private final AudioDeviceCallback deviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            update();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            update();
        }
    };

    private AudioDeviceMonitor(Context context, ExternalDeviceListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * Each call replaces the instance getInstance returns with a new, unstarted monitor.
     */
    public static void init(Context context, ExternalDeviceListener listener) {
        instance = new AudioDeviceMonitor(context, listener);
    }

    public static AudioDeviceMonitor getInstance() {
        return instance;
    }

    /**
     * Callbacks arrive on the main looper. The current devices are checked at once as well.
     */
    public synchronized void start() {
        // The guard keeps a second start from registering the callback twice.
        if (!started) {
            started = true;
            audioManager.registerAudioDeviceCallback(deviceCallback, null);
            // update comes after started is set, because it returns at once while started is
            // false; a device already plugged in is reported here.
            update();
        }
    }

    public synchronized void release() {
        // A release before start, or a second release, skips the unregister.
        if (started) {
            started = false;
            audioManager.unregisterAudioDeviceCallback(deviceCallback);
        }
    }

    /**
     * A copy of the set last reported.
     */
    public synchronized Set<ExternalDeviceType> getDeviceTypes() {
        // EnumSet.copyOf is given a Set here, but the value is always an EnumSet, so an empty set
        // is copied rather than rejected.
        return EnumSet.copyOf(deviceTypes);
    }

    private synchronized void update() {
        // A callback still queued when release ran finds started false and returns.
        if (!started) {
            return;
        }
        // Rebuilt from scratch: with a USB headset and the built-in mic connected the set is
        // {USB_AUDIO}; unplugging the headset gives an empty set.
        Set<ExternalDeviceType> current = EnumSet.noneOf(ExternalDeviceType.class);
        // Only inputs are listed, so output-only devices never count.
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_USB_DEVICE:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                    current.add(ExternalDeviceType.USB_AUDIO);
                    break;
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    current.add(ExternalDeviceType.BLUETOOTH_HEADSET);
                    break;
                default:
                    break;
            }
        }
        // A change of an uncounted type, or a second USB device, leaves the set equal and the
        // listener untouched.
        if (!current.equals(deviceTypes)) {
            LOG.info("external audio devices " + deviceTypes + " -> " + current);
            deviceTypes = current;
            // The listener gets its own copy, so changing it cannot alter deviceTypes.
            listener.onDevicesChanged(EnumSet.copyOf(current));
        }
    }
}
