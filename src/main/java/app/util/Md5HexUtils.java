/*
 * Hashes strings with MD5 and writes the digest as hex text, in lower case unless UPPER_CASE is
 * asked for.
 */
package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class Md5HexUtils {

    public enum HexCase {
        UPPER_CASE
    }

    private Md5HexUtils() {
    }

    /**
     * The MD5 digest of text's UTF-8 bytes as 32 hex digits in the given case.
     */
    public static String md5(String text, HexCase hexCase) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Masking with 0xff gives the unsigned value 0 to 255, and %02x pads it to two
                // digits, so 10 prints as 0a and -1 as ff.
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hexCase == HexCase.UPPER_CASE ? hex.toString().toUpperCase(Locale.US) : hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
