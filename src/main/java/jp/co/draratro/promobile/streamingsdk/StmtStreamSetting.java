/*
 * Mutable streaming configuration: enable flag, destination address and port, QoS, cipher and
 * credential text, bitrate, delay, codecs, frame size, frame rate, GOP, connect retry limits and
 * minimum MTU. There are three constructors, one for defaults, one for raw values with codec names
 * turned into enums and one that copies another instance. Width, height and GOP are kept as long
 * but read back as int. equals, hashCode and toString are written by hand over every field, so any
 * new field has to be added to all three.
 */
package jp.co.draratro.promobile.streamingsdk;

import lombok.Getter;
import lombok.Setter;

public class StmtStreamSetting {
    @Getter
    @Setter
    private boolean streamingEnable;
    @Getter
    @Setter
    private String address;
    @Getter
    @Setter
    private long port;
    @Getter
    @Setter
    private String streamingQoSParameter;
    @Getter
    @Setter
    private String cipherType;
    @Getter
    @Setter
    private String securityCredential;
    @Getter
    @Setter
    private long bitrate;
    @Getter
    @Setter
    private long delay;
    @Getter
    @Setter
    private StmtConstants.VideoCodec videoEncoding;
    /**
     * Only a setter is generated here; getWidth below narrows the value to int.
     */
    @Setter
    private long width;
    @Setter
    private long height;
    @Getter
    @Setter
    private String frameRate;
    @Setter
    private long gop;
    @Getter
    @Setter
    private StmtConstants.AudioCodec audioEncoding;
    /**
     * Final with no setter, so each constructor must assign it exactly once.
     */
    @Getter
    private final CcmConnectRetrySetting connectRetrySetting;
    @Getter
    @Setter
    private long minimumMtu;

    /**
     * Strings start empty rather than null, and both codecs start null; frameRate is never set
     * here, so it stays null and isValid returns false until it is assigned.
     */
    public StmtStreamSetting() {
        setStreamingEnable(false);
        setAddress("");
        setPort(0);
        setStreamingQoSParameter("");
        setCipherType("");
        setSecurityCredential("");
        setBitrate(0);
        setDelay(0);
        setVideoEncoding(null);
        setWidth(0);
        setHeight(0);
        setGop(0);
        setAudioEncoding(null);
        this.connectRetrySetting = new CcmConnectRetrySetting();
        setMinimumMtu(0);
    }

    public StmtStreamSetting(boolean streamingEnable,
                             String address,
                             long port,
                             String streamingQoSParameter,
                             String cipherType,
                             String securityCredential,
                             long bitrate,
                             long delay,
                             String videoEncoding,
                             long width,
                             long height,
                             String frameRate,
                             long gop,
                             String audioEncoding,
                             long connectRetryMaxCount,
                             long connectRetryIntervalSeconds,
                             long minimumMtu) {

        setStreamingEnable(streamingEnable);
        setAddress(address);
        setPort(port);
        setStreamingQoSParameter(streamingQoSParameter);
        setCipherType(cipherType);
        setSecurityCredential(securityCredential);
        setBitrate(bitrate);
        setDelay(delay);
        // Codec names arrive as text and textToEnum turns them into enum values before they are
        // stored.
        setVideoEncoding(StmtConstants.VideoCodec.textToEnum(videoEncoding));
        setWidth(width);
        setHeight(height);
        setFrameRate(frameRate);
        setGop(gop);
        setAudioEncoding(StmtConstants.AudioCodec.textToEnum(audioEncoding));
        // The two retry arguments, maximum count and interval in seconds, are passed together to a
        // new CcmConnectRetrySetting.
        this.connectRetrySetting = new CcmConnectRetrySetting(
                connectRetryMaxCount,
                connectRetryIntervalSeconds);
        setMinimumMtu(minimumMtu);
    }

    /**
     * Copy constructor: a null source throws NullPointerException on the first getter. The retry
     * setting is built anew from the source's rather than being the same object.
     */
    public StmtStreamSetting(StmtStreamSetting source) {
        setStreamingEnable(source.isStreamingEnable());
        setAddress(source.getAddress());
        setPort(source.getPort());
        setStreamingQoSParameter(source.getStreamingQoSParameter());
        setCipherType(source.getCipherType());
        setSecurityCredential(source.getSecurityCredential());
        setBitrate(source.getBitrate());
        setDelay(source.getDelay());
        setVideoEncoding(source.getVideoEncoding());
        setWidth(source.getWidth());
        setHeight(source.getHeight());
        setFrameRate(source.getFrameRate());
        setGop(source.getGop());
        setAudioEncoding(source.getAudioEncoding());
        this.connectRetrySetting =
                new CcmConnectRetrySetting(source.getConnectRetrySetting());
        setMinimumMtu(source.getMinimumMtu());
    }

    /**
     * True only when streaming is enabled and the argument equals the stored frame rate text
     * exactly. A null stored rate gives false, and a null argument throws NullPointerException
     * only when streaming is enabled.
     */
    public boolean isValid(String frameRate) {
        return isStreamingEnable()&& frameRate.equals(getFrameRate());
    }

    /**
     * The narrowing cast keeps the low 32 bits, so a width of 4294967297 reads back as 1.
     */
    public int getWidth() {
        return (int)width;
    }

    public int getHeight() {
        return (int)height;
    }

    public int getGop() {
        return (int)gop;
    }

    /**
     * Lets a subclass refuse to equal a plain StmtStreamSetting; equals calls it on the other
     * object to keep the comparison symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof StmtStreamSetting;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof StmtStreamSetting)) {
            return false;
        }
        StmtStreamSetting other = (StmtStreamSetting) o;
        if (!other.canEqual(this)) {
            return false;
        }
        // Primitive fields are compared first so a cheap mismatch ends the check early; width,
        // height and GOP compare their narrowed int values.
        if (isStreamingEnable() != other.isStreamingEnable()
                || getPort() != other.getPort()
                || getBitrate() != other.getBitrate()
                || getDelay() != other.getDelay()
                || getWidth() != other.getWidth()
                || getHeight() != other.getHeight()
                || getGop() != other.getGop()
                || getMinimumMtu() != other.getMinimumMtu()) {
            return false;
        }
        // Reference fields go through isSame, so two nulls count as equal and a null never has
        // equals called on it.
        return isSame(getAddress(), other.getAddress())
                && isSame(getStreamingQoSParameter(), other.getStreamingQoSParameter())
                && isSame(getCipherType(), other.getCipherType())
                && isSame(getSecurityCredential(), other.getSecurityCredential())
                && isSame(getVideoEncoding(), other.getVideoEncoding())
                && isSame(getFrameRate(), other.getFrameRate())
                && isSame(getAudioEncoding(), other.getAudioEncoding())
                && isSame(getConnectRetrySetting(), other.getConnectRetrySetting());
    }

    private static boolean isSame(Object left, Object right) {
        return left == null ? right == null : left.equals(right);
    }

    @Override
    public int hashCode() {
        // Folds in the same fields as equals in the same order, each as result*59 plus its hash.
        // The boolean adds 79 or 97, and each long folds its high half into its low half with x ^
        // x >>> 32, so port 8080 adds 8080.
        int result = 59 + (isStreamingEnable() ? 79 : 97);
        long port = getPort();
        result = result * 59 + (int) (port ^ port >>> 32);
        long bitrate = getBitrate();
        result = result * 59 + (int) (bitrate ^ bitrate >>> 32);
        long delay = getDelay();
        result = result * 59 + (int) (delay ^ delay >>> 32);
        result = result * 59 + getWidth();
        result = result * 59 + getHeight();
        result = result * 59 + getGop();
        long minimumMtu = getMinimumMtu();
        result = result * 59 + (int) (minimumMtu ^ minimumMtu >>> 32);
        result = result * 59 + hashOf(getAddress());
        result = result * 59 + hashOf(getStreamingQoSParameter());
        result = result * 59 + hashOf(getCipherType());
        result = result * 59 + hashOf(getSecurityCredential());
        result = result * 59 + hashOf(getVideoEncoding());
        result = result * 59 + hashOf(getFrameRate());
        result = result * 59 + hashOf(getAudioEncoding());
        return result * 59 + hashOf(getConnectRetrySetting());
    }

    // Null values hash to 43.
    private static int hashOf(Object value) {
        return value == null ? 43 : value.hashCode();
    }

    @Override
    public String toString() {
        // Width, height and GOP print through their getters, so the narrowed int values appear
        // rather than the stored long.
        return "StmtStreamSetting(mStreamingEnable=" + isStreamingEnable() + ", mAddress=" + getAddress() + ", mPort="
                + getPort() + ", mStreamingQoSParameter=" + getStreamingQoSParameter() + ", mCipherType="
                + getCipherType() + ", mSecurityCredential=" + getSecurityCredential() + ", mBitrate=" + getBitrate()
                + ", mDelay=" + getDelay() + ", mVideoEncoding=" + getVideoEncoding() + ", mWidth=" + getWidth()
                + ", mHeight=" + getHeight() + ", mFrameRate=" + getFrameRate() + ", mGop=" + getGop()
                + ", mAudioEncoding=" + getAudioEncoding() + ", mConnectRetrySetting=" + getConnectRetrySetting()
                + ", mMinimumMtu=" + getMinimumMtu() + ")";
    }
}
