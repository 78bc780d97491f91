/*
 * Wraps an Android MediaCodec video encoder that takes its input from a Surface, and turns its
 * encoded output into frames for streaming. usesSurfaceInput configures the codec from
 * VideoEncoderConfig and AppConfig. processOutput then runs once per output event and carries its
 * state in a VideoDequeueData, which the base class hands back on the next call. A format-changed
 * event must arrive before any frame is drained, and codec-config bytes are kept and put in front
 * of each key frame. getCoefficient turns a bitrate into a coefficient and, through
 * updateFrameSkip, stores a frame-skip count in GlobalDataStore; startRecording clears that count.
 */
package app.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import streaming.StreamingManager;

import app.util.AppConfig;
import app.util.CodecSupport;

import app.login.LoginConfig;
import app.media.VideoEncoderConfig;
import appconfig.GlobalDataStore;
import location.LocationData;
import location.LocationProvider;
import media.opus.MediaOpusMetadata;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import jp.co.draratro.promobile.streamingsdk.StmtConstants;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;
import jp.co.draratro.promobile.zero.common.data.classes.Key;

public class VideoStreamingEncoder extends MediaEncoder {

    /**
     * Used twice: a configured rate above this plus one selects the fps30 bands in
     * selectFrameSkip, and it is the fixed rate VideoDequeueData uses to space frame indices.
     */
    private static final float DEFAULT_FPS = 30f;
    /**
     * Turns microsecond timestamp deltas into frame slots in processOutput and into whole seconds
     * for the key-frame interval check.
     */
    private static final long MICRO_SEC_PER_SECOND = 1000L * 1000L;
    /**
     * Written as the value of the vendor blur-info key in usesSurfaceInput.
     */
    public static final int QPRESET_DISABLE = 0;
    /**
     * Default for Key.FRAME_SKIP_NUM when it is absent from GlobalDataStore, and the value
     * startRecording resets it to.
     */
    private static final int FRAME_INTERVAL_DEFAULT = 0;
    private static final logging.Logger2 LOG = logging.LoggerFactory.getLogger(
            VideoStreamingEncoder.class);

    /**
     * Supplies the output buffer for each sent frame; usesSurfaceInput calls reclaimAll on it
     * after each successful configure.
     */
    @NonNull
    private final BufferPool bufferPool;

    private final VideoEncoderConfig config;
    /**
     * Keyed by frame width (1920, 1280, 960, 640) and looked up with config.getWidth(); any other
     * width finds no entry, so updateFrameSkip returns 0.
     */
    private SparseArray<BitrateThreshold> bitrateThresholds;
    /**
     * Built once for the configured width and codec, so a later change of destination or AppConfig
     * does not reach getCoefficient or setQpRange.
     */
    private final BitRateAdjustData bitRateAdjustData;

    /**
     * The codec name is compared exactly against the HEVC MIME type for both helpers, and the
     * connect destination and frame-skip flag are read here, at construction.
     */
    public VideoStreamingEncoder(@NonNull MediaEncoder.EncoderHost host,
                                 @NonNull VideoEncoderConfig config) {
        super(host);
        LOG.info("config:" + config);
        this.config = config;
        bitRateAdjustData = new BitRateAdjustData(
                config.getWidth(),
                config.getCodecName().equals(MediaFormat.MIMETYPE_VIDEO_HEVC)
        );
        bufferPool = new BufferPool("Video", 1048576, 30);
        bitrateThresholds = createBitrateThresholds(config.getCodecName().equals(MediaFormat.MIMETYPE_VIDEO_HEVC));
    }

    /**
     * Bitrate limits for one width, copied from a FrameRateThreshold; a bitrate at or below a
     * limit and above the next lower one falls into that limit's band.
     */
    private static final class BitrateThreshold{
        private final boolean supportedFps30;
        private final int fps30;
        private final int fps15;
        private final int fps6;
        private final int fps3;

        private BitrateThreshold(@NonNull AppConfig.EncoderConfig.FrameRateThreshold frameRateThreshold) {
            this.supportedFps30 = frameRateThreshold.isFps30Enabled();
            this.fps30 = frameRateThreshold.getFps30();
            this.fps15 = frameRateThreshold.getFps15();
            this.fps6 = frameRateThreshold.getFps6();
            this.fps3 = frameRateThreshold.getFps3();
        }

        /**
         * Returns a skip count from the band the bitrate falls in. Example with fps30=4,000,000,
         * fps15=2,000,000, fps6=1,000,000 and fps3=500,000: a bitrate of 1,500,000 lies in (fps6,
         * fps15]. It gives 3 at a configured 60 fps and 1 at 30 fps. getCoefficient multiplies by
         * the count plus one.
         */
        int selectFrameSkip(int bitrate, float frameRate) {
            // The test is frameRate > 31, so a 30 fps config takes the lower table even when
            // supportedFps30 is set.
            if (supportedFps30 && frameRate > DEFAULT_FPS + 1) {
                if (bitrate <= fps30 && bitrate > fps15) {
                    return 1;
                } else if (bitrate <= fps15 && bitrate > fps6) {
                    return 3;
                } else if (bitrate <= fps6 && bitrate > fps3) {
                    return 9;
                } else if (bitrate <= fps3) {
                    return 19;
                } else {
                    // The bitrate lies above fps30, or fits no band when the limits are not in
                    // descending order.
                    return 0;
                }
            } else {
                // Lower table: fps30 is ignored and any bitrate above fps15 gives 0.
                if (bitrate <= fps15 && bitrate > fps6) {
                    return 1;
                } else if (bitrate <= fps6 && bitrate > fps3) {
                    return 4;
                } else if (bitrate <= fps3) {
                    return 9;
                } else {
                    return 0;
                }
            }
        }

        /**
         * Compares the same five fields that hashCode mixes, so equal objects hash alike.
         */
        @java.lang.Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof BitrateThreshold)) return false;
            final BitrateThreshold other = (BitrateThreshold) o;
            if (this.isSupportedFps30() != other.isSupportedFps30()) return false;
            if (this.getFps30() != other.getFps30()) return false;
            if (this.getFps15() != other.getFps15()) return false;
            if (this.getFps6() != other.getFps6()) return false;
            if (this.getFps3() != other.getFps3()) return false;
            return true;
        }

        @java.lang.Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            // Booleans add 79 or 97 so that true and false change the hash differently.
            result = result * PRIME + (this.isSupportedFps30() ? 79 : 97);
            result = result * PRIME + this.getFps30();
            result = result * PRIME + this.getFps15();
            result = result * PRIME + this.getFps6();
            result = result * PRIME + this.getFps3();
            return result;
        }

        @java.lang.Override
        public java.lang.String toString() {
            return "VideoStreamingEncoder.BitrateThreshold(mIsSupportedFps30=" + this.isSupportedFps30() + ", mFps30=" + this.getFps30() + ", mFps15=" + this.getFps15() + ", mFps6=" + this.getFps6() + ", mFps3=" + this.getFps3() + ")";
        }

        @java.lang.SuppressWarnings("all")
        public int getFps15() {
            return this.fps15;
        }

        @java.lang.SuppressWarnings("all")
        public int getFps3() {
            return this.fps3;
        }

        @java.lang.SuppressWarnings("all")
        public int getFps30() {
            return this.fps30;
        }

        @java.lang.SuppressWarnings("all")
        public int getFps6() {
            return this.fps6;
        }

        @java.lang.SuppressWarnings("all")
        public boolean isSupportedFps30() {
            return this.supportedFps30;
        }
    }

    /**
     * Picks the skip count for the configured width and frame rate. It writes the count to
     * GlobalDataStore and logs it only when it differs from the stored value, or from 0 when none
     * is stored. With no threshold for the width it returns 0 and leaves the store alone.
     */
    private int updateFrameSkip(int bitrate) {
        int skipFrameNum = 0;
        final BitrateThreshold thresholds = bitrateThresholds.get(config.getWidth());
        if (thresholds != null) {
            skipFrameNum = thresholds.selectFrameSkip(bitrate, config.getFrameRate());
            // The cast needs the stored value to be an Integer; repeated calls in the same band
            // neither rewrite nor log.
            if (((Integer) GlobalDataStore.getGlobalData(Key.FRAME_SKIP_NUM, FRAME_INTERVAL_DEFAULT)).intValue() != skipFrameNum) {
                GlobalDataStore.putGlobalData(Key.FRAME_SKIP_NUM, skipFrameNum);
                LOG.debug("CHANGE_BITRATE:" + bitrate + "bps Skip Frame:" + skipFrameNum);
            }
        }
        return skipFrameNum;
    }

    /**
     * Reads one EncoderConfig per supported width, using the current destination and frame-skip
     * flag, and keeps only its frame-rate thresholds.
     */
    @NonNull
    private static SparseArray<BitrateThreshold> createBitrateThresholds(
            boolean hevc) {
        ConnectParam.Destination settingsCategory = LoginConfig.getConnectDestination();
        final AppConfig.EncoderConfig encoderConfig1920 = AppConfig.getInstance()
                .getEncoderConfig(settingsCategory, 1920, hevc, CodecSupport.isFrameSkipEnabled());
        final AppConfig.EncoderConfig encoderConfig1280 = AppConfig.getInstance()
                .getEncoderConfig(settingsCategory, 1280, hevc, CodecSupport.isFrameSkipEnabled());
        final AppConfig.EncoderConfig encoderConfig960 = AppConfig.getInstance()
                .getEncoderConfig(settingsCategory, 960, hevc, CodecSupport.isFrameSkipEnabled());
        final AppConfig.EncoderConfig encoderConfig640 = AppConfig.getInstance()
                .getEncoderConfig(settingsCategory, 640, hevc, CodecSupport.isFrameSkipEnabled());

        final SparseArray<BitrateThreshold> result = new SparseArray<>();
        result.put(1920, new BitrateThreshold(encoderConfig1920.getFrameRateThreshold()));
        result.put(1280, new BitrateThreshold(encoderConfig1280.getFrameRateThreshold()));
        result.put(960, new BitrateThreshold(encoderConfig960.getFrameRateThreshold()));
        result.put(640, new BitrateThreshold(encoderConfig640.getFrameRateThreshold()));

        return result;
    }

    /**
     * Bitrate limits, matching coefficients and the minimum-QP tables for one width and codec,
     * read once from AppConfig.
     */
    private static final class BitRateAdjustData {

        private final double coefficientMax;
        private final double coefficientMin;
        private final int bitRateMax;
        private final int bitRateMin;

        private final QpTable qpTable;

        BitRateAdjustData(int width, boolean hevc) {
            final ConnectParam.Destination destination = LoginConfig.getConnectDestination();
            final boolean frameSkipEnabled = CodecSupport.isFrameSkipEnabled();
            final AppConfig.EncoderConfig encoderConfig = AppConfig.getInstance()
                    .getEncoderConfig(destination, width, hevc, frameSkipEnabled);

            this.coefficientMax = encoderConfig.getCodecCoefficient().getCoefficientMax();
            this.coefficientMin = encoderConfig.getCodecCoefficient().getCoefficientMin();
            this.bitRateMax = encoderConfig.getCodecCoefficient().getBitRateMax();
            this.bitRateMin = encoderConfig.getCodecCoefficient().getBitRateMin();

            this.qpTable = new QpTable();
            // The low maps come from the 30 fps tables and the high maps from the 60 fps tables;
            // setQpRange uses the high maps at 50 fps and above.
            QpTable.setLowIMap(qpTable, encoderConfig.getQpTables().getQpMapIMin30fps());
            QpTable.setLowPMap(qpTable, encoderConfig.getQpTables().getQpMapPMin30fps());
            QpTable.setHighIMap(qpTable, encoderConfig.getQpTables().getQpMapIMin60fps());
            QpTable.setHighPMap(qpTable, encoderConfig.getQpTables().getQpMapPMin60fps());
            LOG.debug("BitRateAdjustData " + coefficientMax + " " + coefficientMin);
        }

        /**
         * Four raw maps from a bitrate key to a minimum QP value, read by setQpRange; the
         * accessors are static and take the table as an argument.
         */
        static class QpTable {

            private Map<Integer, Integer> highIMap;
            private Map<Integer, Integer> lowPMap;
            private Map<Integer, Integer> highPMap;
            private Map<Integer, Integer> lowIMap;

            @Nullable
            @java.lang.SuppressWarnings("all")
            static Map getHighIMap(@NonNull QpTable t) {
                return t.highIMap;
            }

            @Nullable
            @java.lang.SuppressWarnings("all")
            static Map getLowPMap(@NonNull QpTable t) {
                return t.lowPMap;
            }

            @Nullable
            @java.lang.SuppressWarnings("all")
            static Map getHighPMap(@NonNull QpTable t) {
                return t.highPMap;
            }

            @Nullable
            @java.lang.SuppressWarnings("all")
            static Map getLowIMap(@NonNull QpTable t) {
                return t.lowIMap;
            }

            @java.lang.SuppressWarnings("all")
            static void setHighIMap(@NonNull QpTable t, @Nullable Map highIMap) {
                t.highIMap = highIMap;
            }

            @java.lang.SuppressWarnings("all")
            static void setLowPMap(@NonNull QpTable t, @Nullable Map lowPMap) {
                t.lowPMap = lowPMap;
            }

            @java.lang.SuppressWarnings("all")
            static void setHighPMap(@NonNull QpTable t, @Nullable Map highPMap) {
                t.highPMap = highPMap;
            }

            @java.lang.SuppressWarnings("all")
            static void setLowIMap(@NonNull QpTable t, @Nullable Map lowIMap) {
                t.lowIMap = lowIMap;
            }
        }

        /**
         * QpTable declares no equals, so the last check passes only when both objects hold the
         * same QpTable instance or both hold null.
         */
        @java.lang.Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof BitRateAdjustData)) return false;
            final BitRateAdjustData other = (BitRateAdjustData) o;
            if (Double.compare(this.getCoefficientMax(), other.getCoefficientMax()) != 0)
                return false;
            if (Double.compare(this.getCoefficientMin(), other.getCoefficientMin()) != 0)
                return false;
            if (this.getBitRateMax() != other.getBitRateMax()) return false;
            if (this.getBitRateMin() != other.getBitRateMin()) return false;
            final java.lang.Object this$qpTable = this.getQpTable();
            final java.lang.Object other$qpTable = other.getQpTable();
            if (this$qpTable == null ? other$qpTable != null : !this$qpTable.equals(other$qpTable)) return false;
            return true;
        }

        @java.lang.Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            // Each double is folded into an int by XOR-ing the high and low halves of its bit
            // pattern.
            final long $coefficientMax = Double.doubleToLongBits(this.getCoefficientMax());
            result = result * PRIME + (int) ($coefficientMax >>> 32 ^ $coefficientMax);
            final long $coefficientMin = Double.doubleToLongBits(this.getCoefficientMin());
            result = result * PRIME + (int) ($coefficientMin >>> 32 ^ $coefficientMin);
            result = result * PRIME + this.getBitRateMax();
            result = result * PRIME + this.getBitRateMin();
            final java.lang.Object $qpTable = this.getQpTable();
            result = result * PRIME + ($qpTable == null ? 43 : $qpTable.hashCode());
            return result;
        }

        @java.lang.Override
        public java.lang.String toString() {
            return "VideoStreamingEncoder.BitRateAdjustData(mCoefficientMax=" + this.getCoefficientMax() + ", mCoefficientMin=" + this.getCoefficientMin() + ", mBitRateMax=" + this.getBitRateMax() + ", mBitRateMin=" + this.getBitRateMin() + ", mQpTable=" + this.getQpTable() + ")";
        }

        /**
         * Static accessor through which setQpRange reaches the QP maps.
         */
        static QpTable qpTableOf(@NonNull BitRateAdjustData t) {
            return t.qpTable;
        }

        @java.lang.SuppressWarnings("all")
        public double getCoefficientMax() {
            return this.coefficientMax;
        }

        @java.lang.SuppressWarnings("all")
        public double getCoefficientMin() {
            return this.coefficientMin;
        }

        @java.lang.SuppressWarnings("all")
        public int getBitRateMax() {
            return this.bitRateMax;
        }

        @java.lang.SuppressWarnings("all")
        public int getBitRateMin() {
            return this.bitRateMin;
        }

        @java.lang.SuppressWarnings("all")
        public QpTable getQpTable() {
            return this.qpTable;
        }
    }

    @Override
    public StmtConstants.MediaType getMediaType() {
        return StmtConstants.MediaType.VIDEO;
    }

    @Override
    public boolean startRecording() {
        // Clears a skip count left from an earlier run before the base class starts, so that run's
        // value is not seen when recording starts.
        Object obj = GlobalDataStore.getGlobalData(Key.FRAME_SKIP_NUM,
                VideoStreamingEncoder.FRAME_INTERVAL_DEFAULT);
        if (((Integer) obj).intValue() != VideoStreamingEncoder.FRAME_INTERVAL_DEFAULT) {
            LOG.info("clear FRAME_SKIP_NUM");
            GlobalDataStore.putGlobalData(Key.FRAME_SKIP_NUM,
                    VideoStreamingEncoder.FRAME_INTERVAL_DEFAULT);
        }
        return super.startRecording();
    }

    /**
     * Changes the target bitrate while the codec runs; it does not touch the frame-skip count,
     * which only getCoefficient updates.
     */
    public void setBitrate(int bitrate) {
        Bundle bundle = new Bundle();
        bundle.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
        setParameters(bundle);
    }

    // Bitrate adjust: the coefficient is interpolated linearly between the min and max bitrate
    public double getCoefficient(int bitrate) {
        // Called first for its side effect: it refreshes FRAME_SKIP_NUM in GlobalDataStore even
        // when frame skipping is off.
        int frameSkip = updateFrameSkip(bitrate);
        double coefficientMax = bitRateAdjustData.getCoefficientMax();
        double coefficientMin = bitRateAdjustData.getCoefficientMin();
        int maxBitrate = bitRateAdjustData.getBitRateMax();
        int minBitrate = bitRateAdjustData.getBitRateMin();
        double coefficient;
        // Together these two tests cover every bitrate unless min < bitrate < max, so the division
        // below never sees a zero or negative range.
        if (bitrate >= maxBitrate) {
            coefficient = coefficientMax;
        } else if (bitrate <= minBitrate) {
            coefficient = coefficientMin;
        } else {
            // Example: min 1,000,000 with coefficient 0.8, max 3,000,000 with coefficient 1.2,
            // bitrate 2,500,000 gives 0.75 × 0.4 + 0.8 = 1.1.
            coefficient = (bitrate - minBitrate) / (double) (maxBitrate - minBitrate)
                    * (coefficientMax - coefficientMin) + coefficientMin;
        }
        // With frame skip enabled the coefficient scales by skip + 1, so 1.1 with a skip of 1
        // becomes 2.2.
        if (CodecSupport.isFrameSkipEnabled()) {
            coefficient = (frameSkip + 1) * coefficient;
        }
        return coefficient;
    }

    /**
     * Asks the running codec for a sync frame soon; processOutput calls it at most once per
     * VideoDequeueData to start streaming on a key frame.
     */
    public void requestFrameSync() {
        LOG.debug("requestFrameSync");
        Bundle bundle = new Bundle();
        bundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        setParameters(bundle);
    }

    private void setQpRange(@NonNull MediaFormat mediaFormat, int bitrateInit,
                            float frameRate) {
        int qpMinI = 0;
        int qpMinP = 0;
        // Rates of 50 and above use the tables read from the 60 fps config; lower rates use the 30
        // fps ones.
        if (50.0 <= frameRate) {
            //HIGH
            for (Map.Entry entry : (Set<Map.Entry>) BitRateAdjustData.QpTable.getHighIMap(BitRateAdjustData.qpTableOf(bitRateAdjustData))
                    .entrySet()) {
                // An entry is taken when its key is at or below bitrateInit; a key of 0 is also
                // taken while nothing has been chosen yet. The last qualifying entry wins, so the
                // result follows the map's iteration order. Example: bitrate 3,000,000 over {0→35,
                // 2,000,000→30, 4,000,000→25} in that order gives 35, then 30, then skips the last
                // entry, leaving 30.
                if ((qpMinI != 0 || ((Integer) entry.getKey()).intValue() != 0) && bitrateInit < ((Integer) entry.getKey()).intValue()) {
                    continue;
                }
                qpMinI = ((Integer) entry.getValue()).intValue();
            }
            for (Map.Entry entry : (Set<Map.Entry>) BitRateAdjustData.QpTable.getHighPMap(BitRateAdjustData.qpTableOf(bitRateAdjustData))
                    .entrySet()) {
                if ((qpMinP != 0 || ((Integer) entry.getKey()).intValue() != 0) && bitrateInit < ((Integer) entry.getKey()).intValue()) {
                    continue;
                }
                qpMinP = ((Integer) entry.getValue()).intValue();
            }
        } else {
            //LOW
            for (Map.Entry entry : (Set<Map.Entry>) BitRateAdjustData.QpTable.getLowIMap(BitRateAdjustData.qpTableOf(bitRateAdjustData))
                    .entrySet()) {
                if ((qpMinI != 0 || ((Integer) entry.getKey()).intValue() != 0) && bitrateInit < ((Integer) entry.getKey()).intValue()) {
                    continue;
                }
                qpMinI = ((Integer) entry.getValue()).intValue();
            }
            for (Map.Entry entry : (Set<Map.Entry>) BitRateAdjustData.QpTable.getLowPMap(BitRateAdjustData.qpTableOf(bitRateAdjustData))
                    .entrySet()) {
                if ((qpMinP != 0 || ((Integer) entry.getKey()).intValue() != 0) && bitrateInit < ((Integer) entry.getKey()).intValue()) {
                    continue;
                }
                qpMinP = ((Integer) entry.getValue()).intValue();
            }
        }
        // A value of 0 means no entry qualified; such values, and any below 1, are not written, so
        // the codec keeps its own floor.
        if (qpMinI >= 1) {
            mediaFormat.setInteger("vendor.qti-ext-enc-qp-range.qp-i-min", qpMinI);
        }
        if (qpMinP >= 1) {
            mediaFormat.setInteger("vendor.qti-ext-enc-qp-range.qp-p-min", qpMinP);
        }
        // Only the minimum values are computed; the init and max fields in this log line are fixed
        // text.
        LOG.info(
                "QP-I-Init:0 QP-P-Init:0 QP-Min-I:" + qpMinI + " QP-Max-I:0 QP-Min-P:" + qpMinP
                        + " QP-Max-P:0");
    }

    /**
     * Output-side state passed back into each processOutput call through its Serializable argument
     * and return value.
     */
    private static class VideoDequeueData implements Serializable {

        /**
         * Always DEFAULT_FPS, whatever config.getFrameRate() says, so frame indices advance in 30
         * fps slots.
         */
        private final float fps;
        /**
         * Set on the first format-changed event; encoded frames arriving before it are dropped.
         */
        private boolean drainStart;
        // VideoEncoder specific:
        private byte[] videoConfig;


        /**
         * Set once requestFrameSync has been called; the next key frame can then start streaming.
         */
        private boolean requestIFrame;
        /**
         * Set after the first frame is written; while false, a key frame following the sync
         * request starts streaming.
         */
        private boolean sendData;
        /**
         * Index of the last frame sent; the next index adds the number of 30 fps slots elapsed.
         */
        private int frameCount;
        /**
         * Encoder timestamp in microseconds of the last frame sent, used to count elapsed slots.
         */
        private long lastSysTime;
        /**
         * Timestamp of the last key frame, or of the moment the key-frame interval was last
         * exceeded.
         */
        private long lastKeyFrameTime;
        /**
         * Non-null only when metadata was enabled as this object was built; one instance is reused
         * and updated for every frame.
         */
        @Nullable
        private MediaOpusMetadata metaData;

        VideoDequeueData() {
            this.fps = DEFAULT_FPS;
            this.drainStart = false;
            this.videoConfig = new byte[0];
            this.requestIFrame = false;
            this.sendData = false;
            this.frameCount = 0;
            this.lastSysTime = 0L;
            this.lastKeyFrameTime = 0L;
            // Metadata is decided once per VideoDequeueData, so toggling it later has no effect
            // until a new one is created.
            this.metaData = StreamingManager.isMetadataEnabled()
                    ? new MediaOpusMetadata()
                    : null;
        }

        @java.lang.Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof VideoDequeueData)) return false;
            final VideoDequeueData other = (VideoDequeueData) o;
            // canEqual lets a subclass refuse equality, so that equals stays symmetric.
            if (!other.canEqual((java.lang.Object) this)) return false;
            if (Float.compare(this.getFps(), other.getFps()) != 0) return false;
            if (this.isDrainStart() != other.isDrainStart()) return false;
            if (this.isRequestIFrame() != other.isRequestIFrame()) return false;
            if (this.isSendData() != other.isSendData()) return false;
            if (this.getFrameCount() != other.getFrameCount()) return false;
            if (this.getLastSysTime() != other.getLastSysTime()) return false;
            if (this.getLastKeyFrameTime() != other.getLastKeyFrameTime()) return false;
            if (!Arrays.equals(this.getVideoConfig(), other.getVideoConfig())) return false;
            final java.lang.Object this$metaData = this.getMetaData();
            final java.lang.Object other$metaData = other.getMetaData();
            if (this$metaData == null ? other$metaData != null : !this$metaData.equals(other$metaData))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof VideoDequeueData;
        }

        @java.lang.Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + Float.floatToIntBits(this.getFps());
            result = result * PRIME + (this.isDrainStart() ? 79 : 97);
            result = result * PRIME + (this.isRequestIFrame() ? 79 : 97);
            result = result * PRIME + (this.isSendData() ? 79 : 97);
            result = result * PRIME + this.getFrameCount();
            final long $lastSysTime = this.getLastSysTime();
            result = result * PRIME + (int) ($lastSysTime >>> 32 ^ $lastSysTime);
            final long $lastKeyFrameTime = this.getLastKeyFrameTime();
            result = result * PRIME + (int) ($lastKeyFrameTime >>> 32 ^ $lastKeyFrameTime);
            result = result * PRIME + java.util.Arrays.hashCode(this.getVideoConfig());
            final java.lang.Object $metaData = this.getMetaData();
            result = result * PRIME + ($metaData == null ? 43 : $metaData.hashCode());
            return result;
        }

        @java.lang.Override
        public java.lang.String toString() {
            return "VideoStreamingEncoder.VideoDequeueData(mFps=" + this.getFps() + ", mDrainStart=" + this.isDrainStart() + ", mVideoConfig=" + java.util.Arrays.toString(this.getVideoConfig()) + ", mRequestIFrame=" + this.isRequestIFrame() + ", mSendData=" + this.isSendData() + ", mFrameCount=" + this.getFrameCount() + ", mLastSysTime=" + this.getLastSysTime() + ", mLastKeyFrameTime=" + this.getLastKeyFrameTime() + ", mMetaData=" + this.getMetaData() + ")";
        }

        @java.lang.SuppressWarnings("all")
        public float getFps() {
            return this.fps;
        }

        @java.lang.SuppressWarnings("all")
        public boolean isDrainStart() {
            return this.drainStart;
        }

        @java.lang.SuppressWarnings("all")
        public byte[] getVideoConfig() {
            return this.videoConfig;
        }

        @java.lang.SuppressWarnings("all")
        public boolean isRequestIFrame() {
            return this.requestIFrame;
        }

        @java.lang.SuppressWarnings("all")
        public boolean isSendData() {
            return this.sendData;
        }

        @java.lang.SuppressWarnings("all")
        public int getFrameCount() {
            return this.frameCount;
        }

        @java.lang.SuppressWarnings("all")
        public long getLastSysTime() {
            return this.lastSysTime;
        }

        @java.lang.SuppressWarnings("all")
        public long getLastKeyFrameTime() {
            return this.lastKeyFrameTime;
        }

        @java.lang.SuppressWarnings("all")
        @Nullable
        public MediaOpusMetadata getMetaData() {
            return this.metaData;
        }

        @java.lang.SuppressWarnings("all")
        public void setDrainStart(final boolean drainStart) {
            this.drainStart = drainStart;
        }

        @java.lang.SuppressWarnings("all")
        public void setVideoConfig(final byte[] videoConfig) {
            this.videoConfig = videoConfig;
        }

        @java.lang.SuppressWarnings("all")
        public void setRequestIFrame(final boolean requestIFrame) {
            this.requestIFrame = requestIFrame;
        }

        @java.lang.SuppressWarnings("all")
        public void setSendData(final boolean sendData) {
            this.sendData = sendData;
        }

        @java.lang.SuppressWarnings("all")
        public void setFrameCount(final int frameCount) {
            this.frameCount = frameCount;
        }

        @java.lang.SuppressWarnings("all")
        public void setLastSysTime(final long lastSysTime) {
            this.lastSysTime = lastSysTime;
        }

        @java.lang.SuppressWarnings("all")
        public void setLastKeyFrameTime(final long lastKeyFrameTime) {
            this.lastKeyFrameTime = lastKeyFrameTime;
        }
    }

    /**
     * Handles one output event. A format change enables draining. A codec-config buffer is stored.
     * An encoded buffer is given a frame index, copied into a pooled buffer (with the config
     * prefix on key frames) and passed to writeFrame or writeFrameWithMeta. The returned state
     * must be passed back in on the next call.
     */
    @Override
    protected Serializable processOutput(int bufferId, MediaCodec.BufferInfo bufferInfo,
                                         Serializable data) {
        VideoDequeueData userData;
        long timestamp_us;
        boolean isKeyFrame;
        int sendingFrameIndex;

        // A null argument marks the first call; fresh state starts with draining off and no frame
        // sent.
        if (data != null) {
            userData = (VideoDequeueData) data;
        } else {
            userData = new VideoDequeueData();
        }
        if (bufferId != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            ByteBuffer buffer = getOutputBuffer(bufferId);
            // Config bytes are copied out of the buffer from its current position and are never
            // sent on their own.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                byte[] result = new byte[bufferInfo.size];
                buffer.get(result, 0, result.length);
                userData.setVideoConfig(result);
            } else if (userData.isDrainStart() && bufferInfo.size > 0) {
                isKeyFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                // VideoEncoder specific:
                timestamp_us = bufferInfo.presentationTimeUs;
                // StreamPresentationTimeUs (90 kHz clock)
                long streamPresentationTimeUs = 90000L * timestamp_us / 1000L / 1000L;
                // the first key frame after the sync request is sent as frame 0
                sendingFrameIndex = 0;
                // The first frame after draining starts with the host active triggers a single
                // sync request and is not sent as frame 0; it is sent only if the host is already
                // streaming, using a computed index.
                if (host.isActive() && !userData.isRequestIFrame()) {
                    LOG.debug("request IFrame. ");
                    requestFrameSync();
                    userData.setRequestIFrame(true);
                    sendingFrameIndex = -1;
                } else if (isKeyFrame && userData.isRequestIFrame() && !userData.isSendData()) {
                    host.startStreaming();
                    updateTimestamp();
                } else {
                    sendingFrameIndex = -1;
                }
                // Later frames get an index from elapsed time. Example: last sent at 1,000,000 µs,
                // now 1,066,000 µs, slot 33,333.3 µs, ratio 1.98 rounds to 2. A frame count of 40
                // becomes 42.
                if (host.isStreaming() && sendingFrameIndex < 0) {
                    int frameSkipCount = (int) Math.round(
                            ((timestamp_us - userData.getLastSysTime()) /
                                    (MICRO_SEC_PER_SECOND / userData.getFps())));
                    // Equal, earlier or very close timestamps still advance the index by at least
                    // one, so indices strictly increase.
                    if (frameSkipCount <= 0) {
                        frameSkipCount = 1;
                    }
                    sendingFrameIndex = userData.getFrameCount() + frameSkipCount;
                }
                // Frames that get no index (not streaming, or held back for the sync frame) are
                // dropped.
                if (sendingFrameIndex >= 0) {
                    int outputSize = buffer.limit();
                    // Key frames carry the stored config bytes in front, so the pooled buffer must
                    // fit both.
                    if (isKeyFrame) {
                        outputSize += userData.getVideoConfig().length;
                    }

                    BufferPool.PooledBuffer pooledBuffer = bufferPool.acquire(outputSize);
                    ByteBuffer byteBuffer = pooledBuffer.getBuffer();
                    if (isKeyFrame) {
                        byteBuffer.put(userData.getVideoConfig());
                    }
                    // Copies the encoded bytes after the prefix; flip then sets the limit to the
                    // bytes written, which is the size passed on.
                    byteBuffer.put(buffer);
                    ((Buffer) byteBuffer).flip();

                    // Updates the shared metadata, then writes a new MediaOpusMetadata built from
                    // it, not the instance the next frame will change.
                    MediaOpusMetadata metaData = userData.getMetaData();
                    if (metaData != null) {
                        updateMetaData(metaData, streamPresentationTimeUs, sendingFrameIndex, isKeyFrame);
                        writeFrameWithMeta(new MediaOpusMetadata(metaData), pooledBuffer,
                                byteBuffer.limit(), streamPresentationTimeUs, StmtConstants.MediaType.VIDEO,
                                timestamp_us);
                    } else {
                        writeFrame(pooledBuffer, byteBuffer.limit(), streamPresentationTimeUs,
                                StmtConstants.MediaType.VIDEO, timestamp_us);
                    }


                    // Recorded only for frames actually sent, so skipped frames do not move
                    // lastSysTime or the index.
                    userData.setFrameCount(sendingFrameIndex);
                    userData.setLastSysTime(timestamp_us);
                    userData.setSendData(true); // for updateTimeStamp
                    if (isKeyFrame) {
                        userData.setLastKeyFrameTime(timestamp_us);
                    } else {
                        // Whole seconds since the last key frame, truncated. Example: interval 2,
                        // last key at 5,000,000 µs, now 7,200,000 µs gives 2, so the time is
                        // reset; at 6,900,000 µs it gives 1 and nothing changes.
                        long unitKeyframeIntervalSec = (
                                (timestamp_us - userData.getLastKeyFrameTime()) /
                                        MICRO_SEC_PER_SECOND);
                        if (config.getKeyFrameInterval()
                                <= unitKeyframeIntervalSec) {
                            LOG.debug(
                                    "update LastKeyFrameTime temporarily. [KeyFrame is not found within KeyFrameInterval.]");
                            userData.setLastKeyFrameTime(timestamp_us);
                        }
                    }
                }
            }
        } else {
            // A format change only switches draining on; a second one is logged and otherwise
            // ignored.
            String format = getOutputFormat().toString();
            LOG.debug("format changed is found.format[" + format + "]");
            if (!userData.isDrainStart()) {
                MediaFormat oformat = getOutputFormat();
                // The csd-0 and csd-1 checks only log; draining starts whether or not they are
                // present.
                ByteBuffer byteBuffer = oformat.getByteBuffer("csd-0"); // SPS
                if (byteBuffer == null || byteBuffer.capacity() <= 0) {
                    LOG.warn("Not found SPS csd-0");
                }
                byteBuffer = oformat.getByteBuffer("csd-1"); // PPS
                if (byteBuffer == null || byteBuffer.capacity() <= 0) {
                    LOG.warn("Not found PPS csd-1");
                }
                userData.setDrainStart(true);
            } else {
                LOG.warn("Detected double format change.");
            }
        }

        return userData;
    }

    /**
     * Stamps the metadata with the 90 kHz time and frame index. It fills GPS fields from
     * LocationProvider on key frames only; other frames, and key frames with no location, get
     * false and -1.
     */
    private void updateMetaData(@Nullable MediaOpusMetadata metaData, long currentPresentationTimeUs,
                                int currentFrameCount, boolean isKeyFrame) {
        if (metaData == null) {
            return;
        }

        metaData.setTimeStamp(currentPresentationTimeUs);
        metaData.setFrameCount(currentFrameCount);

        // Keyframeのみ
        if (isKeyFrame) {
            // Location is read once per key frame; non-key frames never query it.
            LocationData data = LocationProvider.getLocationData();
            if (data.isAvailable()) {
                metaData.setAvailableGps(true);
                metaData.setLatitude(data.getLatitude());
                metaData.setLongitude(data.getLongitude());
                metaData.setTimeFrom1970(data.getTimeSeconds());
            } else {
                metaData.setAvailableGps(false);
                metaData.setLatitude(-1);
                metaData.setLongitude(-1);
                metaData.setTimeFrom1970(-1);
            }
        } else {
            metaData.setAvailableGps(false);
            metaData.setLatitude(-1);
            metaData.setLongitude(-1);
            metaData.setTimeFrom1970(-1);
        }
    }



    @Override
    protected Surface getSurface() {
        // Returns the codec input surface from createInputSurface, for the base class to draw
        // frames into.
        return createInputSurface();
    }


    @Override
    protected boolean usesSurfaceInput() {
        LOG.debug("prepare: ");
        MediaCodecInfo codecInfo = getSupportedEncoderInfo(config.getCodecName());

        if (codecInfo == null) {
            LOG.error("Unable to find an appropriate codec for " + config.getCodecName());
            return false;
        }

        LOG.debug("prepare selected codec: " + config.getCodecName() + " " +
                "width:" + config.getWidth() + " height:" + config.getHeight());

        MediaFormat format =
                MediaFormat.createVideoFormat(config.getCodecName(),
                        config.getWidth(),
                        config.getHeight()
                );

        // The three bitrate-mode checks feed only the log line below.
        boolean isCbrSupported = codecInfo.getCapabilitiesForType(config.getCodecName())
                .getEncoderCapabilities()
                .isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        boolean isCqSupported = codecInfo.getCapabilitiesForType(config.getCodecName())
                .getEncoderCapabilities()
                .isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);
        boolean isVbrSupported = codecInfo.getCapabilitiesForType(config.getCodecName())
                .getEncoderCapabilities()
                .isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        LOG.info("codec:" + codecInfo.getName() + ",MIME=" + config.getCodecName()
                + " CBR:" + isCbrSupported + " CQ:" + isCqSupported + " VBR:" + isVbrSupported);

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // The bitrate mode comes straight from config, whether or not the checks above reported it
        // supported.
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, config.getBitrateMode());
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.getBitrate());
        format.setFloat(MediaFormat.KEY_FRAME_RATE, config.getFrameRate());
        // The key-frame interval is set from config.getKeyFrameIntervalCeil(), while processOutput
        // compares against config.getKeyFrameInterval().
        format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, config.getKeyFrameIntervalCeil());

        format.setInteger("vendor.qti-ext-enc-blurinfo.info", QPRESET_DISABLE);


        final ConnectParam.Destination destination = LoginConfig.getConnectDestination();

        // QP floors are applied only for the M2_LIVE destination; every other destination leaves
        // the codec's defaults.
        switch (destination) {
            case M2_LIVE:
                setQpRange(format, config.getBitrate(), config.getFrameRate());
                break;

            default:
                break;
        }
        LOG.debug("format: " + format);

        // Any exception from codec creation or configure is logged and reported as failure instead
        // of being thrown.
        try {
            createEncoder(config.getCodecName());
            configure(format, MediaCodec.CONFIGURE_FLAG_ENCODE);
            LOG.debug("prepare codec configured");
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return false;
        }
        // Pooled buffers are reclaimed only after configure succeeds.
        bufferPool.reclaimAll();

        return true;
    }

    /**
     * Static access to this class's logger.
     */
    static logging.Logger2 getLogger() {
        return VideoStreamingEncoder.LOG;
    }
}
