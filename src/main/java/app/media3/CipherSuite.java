/*
 * Maps cipher-suite name strings to enum constants and back. fromCipherName does a linear,
 * case-sensitive match over values() and falls back to SRTP_CIPHER_NULL for an unknown or null
 * name, so a lookup never fails.
 */
package app.media3;

public enum CipherSuite {
    SRTP_CIPHER_AES128_SHA("PSK-PSK-AES128-SHA"),
    SRTP_CIPHER_AES256_SHA("PSK-PSK-AES256-SHA"),
    SRTP_CIPHER_AES256_SHA256("PSK-PSK-AES256-SHA256"),
    SRTP_CIPHER_NULL("NULL");

    public static CipherSuite fromCipherName(String cipherName) {
        for (CipherSuite cipherSuite : values()) {
            if (cipherSuite.getCipherName().equals(cipherName)) {
                return cipherSuite;
            }
        }
        return SRTP_CIPHER_NULL;
    }

    private final String cipherName;

    CipherSuite(String cipherName) {
        this.cipherName = cipherName;
    }

    public String getCipherName() {
        return cipherName;
    }
}
