/*
 * Holds one direction's SRTP settings: cipher and authentication codes for RTP and for RTCP, plus
 * the raw key bytes. Every field defaults to the null cipher, null authentication and an empty
 * key, which is what an unencrypted link carries. The codes are plain ints stored in long fields.
 */
package jp.co.draratro.promobile.streamingsdk.rateest;

public class RateestSrtpParam {
    public static final int AUTH_NULL = 0;
    public static final int AUTH_HMAC_SHA1_TAG32BIT = 1;
    public static final int AUTH_HMAC_SHA1_TAG80BIT = 2;
    public static final int AUTH_HMAC_SHA224_TAG112BIT = 3;
    public static final int AUTH_HMAC_SHA256_TAG128BIT = 4;
    public static final int AUTH_HMAC_SHA384_TAG192BIT = 5;
    public static final int AUTH_HMAC_SHA512_TAG256BIT = 6;

    /**
     * The RTP and RTCP cipher tables use the same numbering, so the controller sets both from the
     * same suite.
     */
    public static final int RTP_NULL_CIPHER = 0;
    public static final int RTP_AES128_IN_COUNTER_MODE = 1;
    public static final int RTP_AES256_IN_COUNTER_MODE = 2;
    public static final int RTP_AES128_GALOIS_COUNTER_MODE = 3;
    public static final int RTP_AES256_GALOIS_COUNTER_MODE = 4;

    public static final int RTCP_NULL_CIPHER = 0;
    public static final int RTCP_AES128_IN_COUNTER_MODE = 1;
    public static final int RTCP_AES256_IN_COUNTER_MODE = 2;
    public static final int RTCP_AES128_GALOIS_COUNTER_MODE = 3;
    public static final int RTCP_AES256_GALOIS_COUNTER_MODE = 4;

    public static final int RATE_EST_SRTP_MAX_KEY_LEN = 64;

    public long mRtpCipher = RTP_NULL_CIPHER;
    public long mRtpAuth = AUTH_NULL;
    public long mRtcpCipher = RTCP_NULL_CIPHER;
    public long mRtcpAuth = AUTH_NULL;
    public byte[] mKey = new byte[0];

}
