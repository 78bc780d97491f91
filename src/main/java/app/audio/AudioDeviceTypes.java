/*
 * Turns an AudioDeviceInfo type number into the name of its constant without the TYPE_ prefix, so
 * log lines read as device kinds rather than numbers.
 */
package app.audio;

import android.media.AudioDeviceInfo;

/**
 * Readable names of AudioDeviceInfo types, for logs.
 */
public final class AudioDeviceTypes {

    /**
     * Private and empty: the class holds no state and is used only through its static method.
     */
    private AudioDeviceTypes() {
    }

    /**
     * Every case returns, so no case needs a break and none falls through.
     */
    public static String typeName(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "BUILTIN_EARPIECE";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "BUILTIN_SPEAKER";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "WIRED_HEADSET";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "WIRED_HEADPHONES";
            case AudioDeviceInfo.TYPE_LINE_ANALOG:
                return "LINE_ANALOG";
            case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                return "LINE_DIGITAL";
            // Of the Bluetooth types named here, BLUETOOTH_SCO is the only one AudioDeviceMonitor
            // counts, as BLUETOOTH_HEADSET.
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "BLUETOOTH_SCO";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "BLUETOOTH_A2DP";
            case AudioDeviceInfo.TYPE_HDMI:
                return "HDMI";
            case AudioDeviceInfo.TYPE_HDMI_ARC:
                return "HDMI_ARC";
            // USB_DEVICE, USB_ACCESSORY and USB_HEADSET are the three types AudioDeviceMonitor
            // folds together into USB_AUDIO.
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return "USB_DEVICE";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                return "USB_ACCESSORY";
            case AudioDeviceInfo.TYPE_DOCK:
                return "DOCK";
            case AudioDeviceInfo.TYPE_FM:
                return "FM";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                return "BUILTIN_MIC";
            case AudioDeviceInfo.TYPE_FM_TUNER:
                return "FM_TUNER";
            case AudioDeviceInfo.TYPE_TV_TUNER:
                return "TV_TUNER";
            case AudioDeviceInfo.TYPE_TELEPHONY:
                return "TELEPHONY";
            case AudioDeviceInfo.TYPE_AUX_LINE:
                return "AUX_LINE";
            case AudioDeviceInfo.TYPE_IP:
                return "IP";
            case AudioDeviceInfo.TYPE_BUS:
                return "BUS";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "USB_HEADSET";
            case AudioDeviceInfo.TYPE_HEARING_AID:
                return "HEARING_AID";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE:
                return "BUILTIN_SPEAKER_SAFE";
            case AudioDeviceInfo.TYPE_REMOTE_SUBMIX:
                return "REMOTE_SUBMIX";
            // The TYPE_ values are compile-time int constants, so Java inlines them into this
            // switch and naming them needs no lookup when it runs.
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return "BLE_HEADSET";
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return "BLE_SPEAKER";
            case AudioDeviceInfo.TYPE_HDMI_EARC:
                return "HDMI_EARC";
            case AudioDeviceInfo.TYPE_BLE_BROADCAST:
                return "BLE_BROADCAST";
            default:
                // Any value not listed keeps its number, so typeName(-1) gives "UNKNOWN(-1)" and
                // the raw type stays visible in logs.
                return "UNKNOWN(" + type + ")";
        }
    }
}
