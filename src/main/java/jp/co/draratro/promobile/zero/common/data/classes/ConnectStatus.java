package jp.co.draratro.promobile.zero.common.data.classes;

/**
 * Connection state definition
 */
public enum ConnectStatus {
    /** Not connected state */
    DISCONNECTED,
    /** Automatic connection establishing state */
    AUTO_CONNECTING,
    /** Connected state */
    CONNECTED,
}
