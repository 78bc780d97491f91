package jp.co.draratro.promobile.zeroexternal.external.rateest;

/**
 * Cipher, authentication and key settings for one stream direction. Each link holds separate
 * instances for sending and receiving.
 */
public class RateestSrtpParam {

    /** RTP Cipher alog:NULL  */
    public static final int RTP_NULL_CIPHER        = 0;
    
    /** RTP Cipher alog: AES in Counter mode+128bit */
    public static final int RTP_AES128_IN_COUNTER_MODE  = 1;
    
    /** RTP Cipher alog: AES in Counter mode+256bit */
    public static final int RTP_AES256_IN_COUNTER_MODE  = 2;
    
    /** RTP Cipher alog: AES in Galois Counter mode+128bit */
    public static final int RTP_AES128_GALOIS_COUNTER_MODE = 3;
    
    /** RTP Cipher alog: AES in Galois Counter mode+256bit */
    public static final int RTP_AES256_GALOIS_COUNTER_MODE = 4;
    
    /** RTCP Cipher alog: NULL */
    public static final int RTCP_NULL_CIPHER        = 0;
    
    /** RTCP Cipher alog: AES in Counter mode+128bit  */
    public static final int RTCP_AES128_IN_COUNTER_MODE = 1;
    
    /** RTCP Cipher alog: AES in Counter mode+256bit */
    public static final int RTCP_AES256_IN_COUNTER_MODE = 2;
    
    /** RTCP Cipher alog: AES in Galois Counter mode+128bit */
    public static final int RTCP_AES128_GALOIS_COUNTER_MODE = 3;
    
    /** RTCP Cipher alog: AES in Galois Counter mode+256bit */
    public static final int RTCP_AES256_GALOIS_COUNTER_MODE = 4;
    
    /** Auth alog: NULL */
    public static final int AUTH_NULL = 0;
    
    /** Auth alog: HMAC-SHA1 with 80-bit tag */
    public static final int AUTH_HMAC_SHA1_TAG80BIT = 2;
    
    /** Auth alog: HMAC-SHA1 with 32-bit tag */
    public static final int AUTH_HMAC_SHA1_TAG32BIT = 1;
    
    /** Auth alog: HMAC-SHA384 with 192-bit tag */
    public static final int AUTH_HMAC_SHA384_TAG192BIT = 5;
    
    /** Auth alog: HMAC-SHA256 with 128-bit tag */
    public static final int AUTH_HMAC_SHA256_TAG128BIT = 4;
    
    /** Auth alog: HMAC-SHA224 with 112-bit tag */
    public static final int AUTH_HMAC_SHA224_TAG112BIT = 3;
    
    /** Auth alog: HMAC-SHA512 with 256-bit tag */
    public static final int AUTH_HMAC_SHA512_TAG256BIT = 6;
    
    /** Maximum key length */
    public static final int RATE_EST_SRTP_MAX_KEY_LEN = 64;
    
    /** RTPのCipher指定 */
    public long mRtpCipher;
    
    /** RTPのAuth指定 */
    public long mRtpAuth;

    /** RTCPのCipher指定 */
    public long mRtcpCipher;

    /** RTCPのAuth指定 */
    public long mRtcpAuth;

    /** 共通鍵 */
    public byte[] mKey;

    /**
     * The defaults are no encryption and no authentication, with an empty key.
     */
    public RateestSrtpParam() {
        // The fields are long while the constants are int, so the constants widen implicitly. RTP
        // and RTCP cipher codes share the same numbers, 0 to 4.
        mRtpCipher = RTP_NULL_CIPHER;
        // Authentication codes do not follow tag length. For example, 1 is SHA1 with a 32-bit tag
        // and 2 is SHA1 with an 80-bit tag, so choose by constant name.
        mRtpAuth = AUTH_NULL;
        mRtcpCipher = RTCP_NULL_CIPHER;
        mRtcpAuth = AUTH_NULL;
        // A key set later should not exceed RATE_EST_SRTP_MAX_KEY_LEN (64) bytes.
        mKey = new byte[0];
    }
}
