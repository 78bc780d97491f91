package jp.co.draratro.promobile.streamingsdk;

import java.util.regex.Pattern;

/**
 * Character sets accepted for the connect setting. Each pattern matches a whole string, the empty
 * string included; lengths are checked by the caller.
 */
final class InputPatterns {
    /**
     * Printable ASCII: space to '~'.
     */
    static final Pattern PRINTABLE_ASCII = Pattern.compile("[\\x20-\\x7E]*");
    /**
     * Any text, full-width characters included, without control characters.
     */
    static final Pattern FULLWIDTH_TEXT = Pattern.compile("[^\\x00-\\x1F\\x7F-\\x9F]*");
    /**
     * None of the characters a file name may not hold: \ / : * ? " < > |.
     */
    static final Pattern FILENAME_SAFE = Pattern.compile("[^\\\\/:*?\"<>|]*");
    static final Pattern ALPHANUMERIC = Pattern.compile("[0-9A-Za-z]*");
    static final Pattern HEX_DIGITS = Pattern.compile("[0-9A-Fa-f]*");

    private InputPatterns() {
    }
}
