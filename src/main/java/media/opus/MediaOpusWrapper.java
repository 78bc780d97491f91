/*
 * Drives the Opus sender module. start turns a stream setting into a MetaConfig and hands its SRTP
 * key and network parameters to the module, sendMetaData forwards metadata records,
 * setStartTimecode passes a start timecode through, and stop ends the stream. The setting's
 * security credential is split into a trailing 8-hex-digit SSRC and a leading key part, and its
 * cipher-type string selects numeric cipher and auth codes. Every call goes to the one module
 * object the wrapper obtains when it is built, and failures reported by the module come back as a
 * false return or a log line.
 */
package media.opus;

import util.HexUtils;
import app.util.StringUtils;

import java.util.Arrays;

import jp.co.draratro.promobile.streamingsdk.StmtStreamSetting;
import jp.co.draratro.promobile.zeroexternal.external.opus.OpusModuleWrapper;

public class MediaOpusWrapper {
    private final static logging.Logger2 LOG = logging.LoggerFactory.getLogger(MediaOpusWrapper.class);

    /**
     * Obtained from getInstance() once per wrapper; every method below talks to this object.
     */
    private final OpusModuleWrapper opusModule = OpusModuleWrapper.getInstance();

    public MediaOpusWrapper() {
    }

    /**
     * Builds the settings start needs; SSRC, cipher and auth stay 0 when the credential or cipher
     * type does not qualify.
     */
    private MetaConfig buildMetaConfig(StmtStreamSetting streamSetting) {
        String rmtAddrStr = streamSetting.getAddress();
        int remotePort = (int) streamSetting.getPort();
        long sndSsrc = 0;
        long rtcpCipher = 0;
        long rtcpAuth = 0;
        // The last 8 hex digits of the credential carry the SSRC, the rest is the SRTP key.
        if (!StringUtils.isEmpty(streamSetting.getSecurityCredential()) && 8 <= streamSetting.getSecurityCredential().length()) {
            String strSSRC = streamSetting.getSecurityCredential().substring(streamSetting.getSecurityCredential().length() - 8, streamSetting.getSecurityCredential().length());
            // Parsed as base 16, so the last 8 characters must be hex digits or Long.parseLong
            // throws NumberFormatException; for example, a credential ending in ffffffff gives
            // 4294967295, which fits easily in a long.
            sndSsrc = Long.parseLong(strSSRC, 16);
            LOG.info("updateOpusConfig() Got SSRC " + String.format("%08x", sndSsrc));
        }
        // This check needs at least 10 characters, two more than the SSRC check, so a credential
        // of 8 or 9 characters yields an SSRC but leaves cipher and auth at 0 whatever the cipher
        // type.
        if (!StringUtils.isEmpty(streamSetting.getSecurityCredential()) && 10 <= streamSetting.getSecurityCredential().length() && !StringUtils.isEmpty(streamSetting.getCipherType())) {
            // Matching is exact and case-sensitive: AES256 with SHA gives cipher 2 and auth 2,
            // AES256 with SHA256 gives 2 and 4, and AES128 with SHA gives 1 and 2; anything else,
            // NULL included, leaves both at 0.
            switch (streamSetting.getCipherType()) {
                case "PSK-PSK-AES256-SHA":
                    LOG.info("updateOpusConfig() SRTP Auth type " + "PSK-PSK-AES256-SHA");
                    rtcpCipher = 2;
                    rtcpAuth = 2;
                    break;
                case "PSK-PSK-AES256-SHA256":
                    LOG.info("updateOpusConfig() SRTP Auth type " + "PSK-PSK-AES256-SHA256");
                    rtcpCipher = 2;
                    rtcpAuth = 4;
                    break;
                case "PSK-PSK-AES128-SHA":
                    LOG.info("updateOpusConfig() SRTP Auth type " + "PSK-PSK-AES128-SHA");
                    rtcpCipher = 1;
                    rtcpAuth = 2;
                    break;
                case "NULL":
                default:
                    LOG.info("updateOpusConfig() SRTP Auth type NULL");
                    break;
            }
        }
        // A null credential, one with fewer than 8 characters, or exactly 8 gives an empty
        // key string. A 72-character credential gives a 64-character key string.
        String credential = streamSetting.getSecurityCredential();
        String srtpKeyStr = (!StringUtils.isEmpty(credential) && 8 <= credential.length()) ? credential.substring(0, credential.length() - 8) : "";
        // Only lengths are logged, not the credential or key text.
        LOG.info("updateOpusConfig() Got SRTP SEED, seed length:" + (null == credential ? 0 : credential.length()));
        LOG.info("updateOpusConfig() Got SRTP key, key length:" + srtpKeyStr.length());
        // The hex key text becomes the byte array that start hands to setSrtpKey.
        byte[] srtpKey = HexUtils.hexToBytes(srtpKeyStr);
        return new MetaConfig(rmtAddrStr, remotePort, sndSsrc, rtcpCipher, rtcpAuth, srtpKey);
    }

    /**
     * Ignores null; otherwise the GPS flag picks the module overload, and a false result from the
     * module is logged but not reported to the caller.
     */
    public void sendMetaData(MediaOpusMetadata metaData) {
        if (null == metaData) {
            return;
        }

        if (!metaData.isAvailableGps()) {
            // Without GPS only the timestamp and frame count are sent, so latitude, longitude and
            // the time value are ignored even if they were set.
            if (!opusModule.sendMetadata(metaData.getTimeStamp(), metaData.getFrameCount())) {
                LOG.warn("Error send Meta Data.");
            }
        } else {
            if (!opusModule.sendMetadata(metaData.getTimeStamp(), metaData.getFrameCount(), metaData.getLatitude(), metaData.getLongitude(), metaData.getTimeFrom1970())) {
                LOG.warn("Error send Meta Data with GPS.");
            }
        }
    }

    /**
     * Passes the timecode and its hour, minute, second, frame and drop flag straight to setStartTc
     * with no checks.
     */
    public void setStartTimecode(final double timecode, final int secondHour, final int secondMin, final int secondSec, final int secondFrame, final boolean isDrop) {
        opusModule.setStartTc(timecode, secondHour, secondMin, secondSec, secondFrame, isDrop);
    }

    /**
     * buildMetaConfig can throw on a bad credential before anything reaches the module. The SRTP
     * key is set on the module before opusStart is called with the rest of the config; a non-empty
     * key that the module rejects fails start.
     */
    public boolean start(StmtStreamSetting streamSetting) {
        MetaConfig config = buildMetaConfig(streamSetting);
        // setSrtpKey is called even when the key array is empty, and its result stops start only
        // when the key has bytes, so a rejected empty key still falls through to opusStart.
        if (!opusModule.setSrtpKey(config.getSrtpKeyByteArray()) && config.getSrtpKeyByteArray().length > 0) {
            LOG.error("start() setSrtpKey fail");
            return false;
        }
        int ret = opusModule.opusStart(config.getRmtAddrStr(), config.getRemotePort(), config.getSndSsrc(), config.getRtcpCipher(), config.getRtcpAuth());
        // The module signals success with 1; any other value, including 0 or a negative code,
        // counts as failure.
        if (1 != ret) {
            LOG.error("start() opusStart fail");
            return false;
        }
        LOG.debug("start() opusStart success");
        return true;
    }

    public boolean stop() {
        // Same convention as opusStart: only a return of 1 counts as stopped.
        int ret = opusModule.opusStop();
        if (1 != ret) {
            LOG.error("onRequestedStop: opusStop failed");
            return false;
        }
        return true;
    }

    /**
     * Holds the parsed setting from buildMetaConfig until start uses it; the key array is stored
     * and returned by reference, so changes made through the getter show in the config.
     */
    private static final class MetaConfig {
        private final String mRmtAddrStr;
        private final int mRemotePort;
        private final long mSndSsrc;
        private final long mRtcpCipher;
        private final long mRtcpAuth;
        private final byte mSrtpKeyByteArray[];

        public MetaConfig(final String rmtAddrStr, final int remotePort, final long sndSsrc, final long rtcpCipher, final long rtcpAuth, final byte[] srtpKeyByteArray) {

            this.mRmtAddrStr = rmtAddrStr;
            this.mRemotePort = remotePort;
            this.mSndSsrc = sndSsrc;
            this.mRtcpCipher = rtcpCipher;
            this.mRtcpAuth = rtcpAuth;
            this.mSrtpKeyByteArray = srtpKeyByteArray;
        }

        public int getRemotePort() {
            return mRemotePort;
        }

        public String getRmtAddrStr() {
            return mRmtAddrStr;
        }

        public long getRtcpAuth() {
            return mRtcpAuth;
        }

        public long getRtcpCipher() {
            return mRtcpCipher;
        }

        public long getSndSsrc() {
            return mSndSsrc;
        }

        public byte[] getSrtpKeyByteArray() {
            return mSrtpKeyByteArray;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof MetaConfig)) return false;
            MetaConfig other = (MetaConfig) o;
            // The primitive fields are compared first, then the address with null-safe equals and
            // the key by content through Arrays.equals, so two configs whose separate arrays hold
            // the same bytes are equal.
            if (this.getRemotePort() != other.getRemotePort()) return false;
            if (this.getSndSsrc() != other.getSndSsrc()) return false;
            if (this.getRtcpCipher() != other.getRtcpCipher()) return false;
            if (this.getRtcpAuth() != other.getRtcpAuth()) return false;
            final Object this$rmtAddrStr = this.getRmtAddrStr();
            final Object other$rmtAddrStr = other.getRmtAddrStr();
            if (this$rmtAddrStr == null ? other$rmtAddrStr != null : !this$rmtAddrStr.equals(other$rmtAddrStr))
                return false;
            if (!Arrays.equals(this.getSrtpKeyByteArray(), other.getSrtpKeyByteArray())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + this.getRemotePort();
            final long $sndSsrc = this.getSndSsrc();
            // Long fields are folded to an int by XOR of their high and low halves; a null address
            // contributes 43, and the key is hashed by content.
            result = result * PRIME + (int) ($sndSsrc >>> 32 ^ $sndSsrc);
            final long $rtcpCipher = this.getRtcpCipher();
            result = result * PRIME + (int) ($rtcpCipher >>> 32 ^ $rtcpCipher);
            final long $rtcpAuth = this.getRtcpAuth();
            result = result * PRIME + (int) ($rtcpAuth >>> 32 ^ $rtcpAuth);
            final Object $rmtAddrStr = this.getRmtAddrStr();
            result = result * PRIME + ($rmtAddrStr == null ? 43 : $rmtAddrStr.hashCode());
            result = result * PRIME + Arrays.hashCode(this.getSrtpKeyByteArray());
            return result;
        }

        @Override
        public String toString() {
            // Arrays.toString prints each key byte as a signed decimal, so the full SRTP key
            // appears in this string.
            return "MediaOpusWrapper.MetaConfig(mRmtAddrStr=" + this.getRmtAddrStr() + ", mRemotePort=" + this.getRemotePort() + ", mSndSsrc=" + this.getSndSsrc() + ", mRtcpCipher=" + this.getRtcpCipher() + ", mRtcpAuth=" + this.getRtcpAuth() + ", mSrtpKeyByteArray=" + Arrays.toString(this.getSrtpKeyByteArray()) + ")";
        }
    }

}
