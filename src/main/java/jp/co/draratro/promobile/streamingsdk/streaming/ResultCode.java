package jp.co.draratro.promobile.streamingsdk.streaming;

/**
 * Result of a transmit controller call, carried by StmcResult.
 */
public enum ResultCode {
    OK,
    ERROR_UNKNOWN,
    ERROR_INVALID_ARG,
    ERROR_ALREADY_INITIALIZED,
    ERROR_NOT_READY,
    ERROR_STREAMING,
    ERROR_UNSUPPORTED
}
