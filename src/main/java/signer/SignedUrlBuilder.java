/*
 * Builds the presigned URL in steps. It merges the query parameters of uri with the X-Amz-*
 * parameters and sorts them by name. It encodes them into the canonical query and hashes a
 * canonical GET request that signs only the host header. It then derives a signing key from the
 * secret for the date, region and service through a chain of HMACs, and appends the hex signature.
 * Scheme, host and path come from wssUri; only the query comes from uri.
 */
package signer;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Presigns a signaling channel's WebSocket URL with AWS Signature Version 4 (query string
 * authentication, service "kinesisvideo"), so the URL itself carries the credentials.
 */
public final class SignedUrlBuilder {
    private static final String ALGORITHM = "AWS4-HMAC-SHA256";
    private static final String SERVICE = "kinesisvideo";
    /** How long the signed URL stays valid, in seconds. */
    private static final String EXPIRES_SECONDS = "299";

    /**
     * Only static methods; no instances.
     */
    private SignedUrlBuilder() {
    }

    /**
     * @param uri the URL to sign: the endpoint with the channel's query parameters
     * @param accessKey access key id
     * @param secretKey secret access key
     * @param sessionToken session token, empty for long-term credentials
     * @param wssUri the endpoint, which gives the host and path that are signed
     * @param region the region of the channel
     * @return the URL with the signature parameters added
     */
    public static URI sign(final URI uri, final String accessKey, final String secretKey, final String sessionToken,
                           final URI wssUri, final String region) {
        // Read once so that X-Amz-Date and the credential scope agree, even across midnight UTC.
        final Date now = new Date();
        final String amzDate = format("yyyyMMdd'T'HHmmss'Z'", now);
        final String dateStamp = format("yyyyMMdd", now);
        final String scope = dateStamp + "/" + region + "/" + SERVICE + "/aws4_request";
        final String host = wssUri.getPort() == -1 ? wssUri.getHost() : wssUri.getHost() + ":" + wssUri.getPort();
        // An empty path is signed as "/".
        final String path = wssUri.getRawPath() == null || wssUri.getRawPath().isEmpty() ? "/" : wssUri.getRawPath();

        // TreeMap sorts names in String order, which for ASCII names is the byte order the
        // canonical query needs. A repeated name keeps only its last value.
        final Map<String, String> params = new TreeMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                final int eq = pair.indexOf('=');
                // Pairs with no '=' or with an empty name are dropped.
                if (eq > 0) {
                    // Decoded first so that encode below produces a single canonical form.
                    // URLDecoder turns '+' into a space, which encode then writes as %20.
                    params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        params.put("X-Amz-Algorithm", ALGORITHM);
        params.put("X-Amz-Credential", accessKey + "/" + scope);
        params.put("X-Amz-Date", amzDate);
        params.put("X-Amz-Expires", EXPIRES_SECONDS);
        params.put("X-Amz-SignedHeaders", "host");
        // The token goes into the signed query only when it is non-empty.
        if (sessionToken != null && !sessionToken.isEmpty()) {
            params.put("X-Amz-Security-Token", sessionToken);
        }

        final StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
        }

        try {
            // Method, path, query, the header block ending with a blank line, the list of signed
            // headers, and the hash of an empty payload, one per line.
            final String canonicalRequest = "GET\n" + path + "\n" + query + "\nhost:" + host + "\n\nhost\n" + sha256Hex("");
            final String stringToSign = ALGORITHM + "\n" + amzDate + "\n" + scope + "\n" + sha256Hex(canonicalRequest);

            // Each HMAC output keys the next: date, then region, service and "aws4_request".
            byte[] key = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), dateStamp);
            key = hmac(key, region);
            key = hmac(key, SERVICE);
            key = hmac(key, "aws4_request");
            final String signature = hex(hmac(key, stringToSign));

            // The signature is appended after the query it signs, because it cannot be part of its
            // own input.
            return URI.create(wssUri.getScheme() + "://" + host + path + "?" + query + "&X-Amz-Signature=" + signature);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String format(final String pattern, final Date date) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
        // SigV4 times must be in UTC; Locale.US keeps the digits ASCII.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }

    private static String decode(final String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Percent-encodes everything but the unreserved characters (RFC 3986), as SigV4 requires. */
    private static String encode(final String value) {
        final StringBuilder encoded = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            // Masking makes the byte range 0..255, so every byte of a multi-byte UTF-8 character
            // falls to the percent branch; a space becomes %20 and "/" becomes %2F.
            final char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                encoded.append(c);
            } else {
                encoded.append('%').append(String.format(Locale.US, "%02X", b & 0xff));
            }
        }
        return encoded.toString();
    }

    private static String sha256Hex(final String data) throws GeneralSecurityException {
        return hex(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] hmac(final byte[] key, final String data) throws GeneralSecurityException {
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(final byte[] bytes) {
        final StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Two lowercase hex digits per byte, so 32 bytes give 64 characters.
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return hex.toString();
    }
}
