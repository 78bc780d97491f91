package jp.co.draratro.promobile.streamingsdk.streaming;

/**
 * State of one medium in a transmit controller, reported through StreamingListener.onStatusChanged.
 */
public enum MediaStatus {
    NONE,
    READY,
    IDLING,
    STREAMING,
    NO_PACKET,
    STOPPED
}
