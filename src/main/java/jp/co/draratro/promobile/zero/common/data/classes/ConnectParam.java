package jp.co.draratro.promobile.zero.common.data.classes;

/**
 * Communication control parameters definition
 */
public final class ConnectParam {
    /**
     * Destinations of communication
     */
    public enum Destination {
        /**
         * Enums serialize by name, so renaming a constant breaks previously stored values.
         */
        C3_PORTAL,
        RX_STATION,
        M2_LIVE
    }

    /** Serial version UID */
    private static final long serialVersionUID = 1L;

    /** Avoid instantiation */
    private ConnectParam() {
    }
}
