/*
 * Encodes video fed through an input surface with MediaCodec, forwarding encoded frames once the
 * output format has been reported. usesSurfaceInput builds the format from the config: size,
 * bitrate mode, bitrate, frame rate and key frame interval. startRecording first resets a global
 * frame skip count, and the base encoder thread then asks getSurface for a new input surface.
 * VideoDequeueData carries a drain-started flag between processOutput calls. Unlike AacEncoder, a
 * repeated format change is logged and not thrown.
 */
package app.media2;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import androidx.annotation.NonNull;

import app.media.VideoEncoderConfig;

import appconfig.GlobalDataStore;

import java.io.Serializable;
import java.nio.ByteBuffer;

import jp.co.draratro.promobile.zero.common.data.classes.Key;

import yd.Logger2;
import yd.LoggerFactory;

public class VideoEncoder extends MediaEncoder {
    private static final Logger2 LOG = LoggerFactory.getLogger(VideoEncoder.class);

    /**
     * 動画の設定を保持するコンテキスト。
     */
    private VideoEncoderConfig config;

    public VideoEncoder(@NonNull EncoderListener listener, VideoEncoderConfig config) {
        super(listener);
        this.config = config;
    }

    @Override
    public boolean startRecording() {
        // ビデオ録画時のみフレームスキップをクリアしておく
        if (((Integer) GlobalDataStore.getGlobalData(Key.FRAME_SKIP_NUM, 0)) != 0) {
            LOG.info("clear FRAME_SKIP_NUM");
            GlobalDataStore.putGlobalData(Key.FRAME_SKIP_NUM, 0);
        }
        return super.startRecording();
    }

    public void requestSyncFrame() {
        final Bundle params = new Bundle();
        // The value 0 is the one MediaCodec expects for this key; the codec is asked to produce a
        // key frame soon.
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        setParameters(params);
    }

    /**
     * Comparison is by the flag only. hashCode gives 1 * 59 + 79 = 138 when drain has started and
     * 59 + 97 = 156 when not.
     */
    private static class VideoDequeueData implements Serializable {
        /**
         * データ出力が開始したかどうかのフラグ。
         * true の場合、すでにデータ書き込みが開始されていることを表す。
         */
        private boolean drainStarted = false;

        VideoDequeueData() {
        }

        protected boolean canEqual(Object other) {
            return other instanceof VideoDequeueData;
        }

        public boolean isDrainStarted() {
            return this.drainStarted;
        }

        public void setDrainStarted(boolean drainStarted) {
            this.drainStarted = drainStarted;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof VideoDequeueData)) return false;
            final VideoDequeueData other = (VideoDequeueData) o;
            if (!other.canEqual(this)) return false;
            return this.isDrainStarted() == other.isDrainStarted();
        }

        @Override
        public int hashCode() {
            int result = 1;
            final int PRIME = 59;

            result = result * (PRIME) + (this.isDrainStarted() ? 79 : 97);
            return result;
        }

        @Override
        public String toString() {
            return "VideoRecordingEncoder.VideoDequeueData(mDrainStart=" + this.isDrainStarted() + ")";
        }
    }

    @Override
    protected Serializable processOutput(int outputBufferId, MediaCodec.BufferInfo bufferInfo,
                                         Serializable stateOrNull) {
        @NonNull VideoDequeueData data;
        if (stateOrNull != null) {
            data = ((VideoDequeueData) stateOrNull);
        } else {
            data = new VideoDequeueData();
        }
        if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            final MediaFormat format = mediaCodec.getOutputFormat();
            // Only the first format change is reported; later ones are logged and output keeps
            // flowing.
            if (!data.isDrainStarted()) {
                listener.onFormatChanged(this, format);

                // Blocks the encoder thread with 10 ms polls and no timeout until the listener is
                // ready.
                while (!listener.isOutputReady(this)) {
                    try {
                        Thread.sleep(10L);
                    } catch (Exception e) {
                        LOG.error(e.getMessage(), e);
                    }
                }
                data.setDrainStarted(true);
            } else {
                LOG.warn("Detected double format change.");
            }
        } else {
            // 出力開始後、サイズがあり PTS が 0 でないデータのみを通知する
            if (data.isDrainStarted() && bufferInfo.size > 0 && bufferInfo.presentationTimeUs != 0) {
                final ByteBuffer encodedBuffer = getOutputBuffer(outputBufferId);
                listener.onOutputBuffer(this, encodedBuffer, bufferInfo);
            }
        }
        return data;
    }

    @Override
    protected Surface getSurface() {
        // Creates a new input surface on each call; the base thread calls it once per
        // startRecording, after configure.
        return createInputSurface();
    }

    @Override
    protected boolean usesSurfaceInput() {
        //コーデック探す
        LOG.debug("prepare: ");
        // When no supported encoder is found, nothing is created and startRecording starts no
        // thread.
        if (getSupportedEncoderInfo(this.config.getCodecName()) == null) {
            LOG.error("Unable to find an appropriate codec for " + this.config.getCodecName());
            return false;
        }
        LOG.debug("prepare selected codec: " + this.config.getCodecName()
                + " width:" + this.config.getWidth()
                + " height:" + this.config.getHeight()
        );
        //変換フォーマットセット
        final MediaFormat format = MediaFormat.createVideoFormat(this.config.getCodecName(),
                this.config.getWidth(),
                this.config.getHeight());
        // The surface color format means frames arrive through the input surface, so feedInput is
        // not used by this encoder.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, this.config.getBitrateMode());
        format.setInteger(MediaFormat.KEY_BIT_RATE, this.config.getBitrate());
        format.setFloat(MediaFormat.KEY_FRAME_RATE, this.config.getFrameRate());
        format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, this.config.getKeyFrameInterval());
        LOG.debug("format: " + format);
        // An exception from createEncoder or configure is logged and turns into false.
        try {
            createEncoder(this.config.getCodecName());
            configure(format, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return true;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        return false;
    }
}
