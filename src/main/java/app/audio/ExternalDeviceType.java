package app.audio;

/**
 * Kinds of external audio input that can be connected to the device.
 */
public enum ExternalDeviceType {
    /** A USB audio device, headset or accessory. */
    USB_AUDIO,
    /** A Bluetooth headset (SCO). */
    BLUETOOTH_HEADSET
}
