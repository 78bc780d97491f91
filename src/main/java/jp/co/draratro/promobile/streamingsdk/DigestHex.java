/*
 * Hashes a string's UTF-8 bytes and renders the digest as two hex digits per byte, in upper or
 * lower case; sha256Hex is the only entry point and fixes the algorithm to SHA-256.
 */
package jp.co.draratro.promobile.streamingsdk;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class DigestHex {
    private static String hexDigest(
            @NonNull String input,
            @NonNull String algorithm,
            @NonNull DigestHex.HexCase hexCase) {

        String result = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            byte[] data = input.getBytes(StandardCharsets.UTF_8);
            messageDigest.update(data);
            // %02x pads each byte to two digits and formats a negative byte by its unsigned value,
            // so -1 becomes ff and a 32-byte SHA-256 digest yields 64 characters.
            String format = "%02x";
            if (hexCase == DigestHex.HexCase.UPPER_CASE) {
                format = "%02X";
            }

            StringBuilder sb = new StringBuilder();
            for (byte digest : messageDigest.digest()) {
                sb.append(String.format(format, digest));
            }
            result = sb.toString();

        } catch (NoSuchAlgorithmException exception) {
            // do nothing.
        }

        // If the algorithm is unavailable, the exception is swallowed and the initial empty value
        // is returned.
        return result;
    }

    public static String sha256Hex(
            @NonNull String input,
            @NonNull DigestHex.HexCase hexCase) {
        return hexDigest(input, "SHA-256", hexCase);
    }

    public enum HexCase {
        UPPER_CASE,
        LOWER_CASE
    }


}
