/*
 * Encodes PCM audio from AudioRecorder into AAC-LC using MediaCodec and passes the encoded frames
 * to the EncoderListener. usesSurfaceInput looks up and configures the codec at a fixed 48000 Hz
 * stereo with the configured bitrate. Once the base class's encoder thread has started the codec,
 * onStop registers a FrameSink that pushes each recorded chunk into feedInput. That thread then
 * hands every output buffer to processOutput, and onStart unregisters the sink in its finally
 * block. FormatState carries, from one processOutput call to the next, whether the output format
 * has already been reported.
 */
package app.media2;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.nio.ByteBuffer;

import app.audio2.AudioRecorder;
import app.media.AudioEncoderConfig;

import yd.Logger2;
import yd.LoggerFactory;

public class AacEncoder extends MediaEncoder {
    private static final Logger2 LOG = LoggerFactory.getLogger(AacEncoder.class);

    /**
     * Supplies the codec name, used both for the codec lookup and as the MIME type of the format,
     * and the bitrate.
     */
    private final AudioEncoderConfig config;
    /**
     * Non-null from onStop until onStart, held so the same instance can be removed from
     * AudioRecorder.
     */
    @Nullable private AudioRecorder.RecordingListener recordListener;

    public AacEncoder(@NonNull EncoderListener listener, AudioEncoderConfig config) {
        super(listener);
        this.config = config;
    }

    /**
     * Travels through the base loop's opaque Serializable state; the loop passes null on the first
     * call.
     */
    private static class FormatState implements Serializable {
        private boolean formatChanged;

        public FormatState(boolean formatChanged) {
            this.formatChanged = formatChanged;
        }

        public boolean isFormatChanged() {
            return formatChanged;
        }

        public void setFormatChanged(boolean formatChanged) {
            this.formatChanged = formatChanged;
        }
    }

    @Override
    protected boolean usesSurfaceInput() {
        // Returns true only when codec info is found and both createEncoder and configure succeed;
        // an exception is logged and gives false, so startRecording starts no thread.
        LOG.info("prepare:");

        @Nullable MediaCodecInfo codecInfo = getCodecInfo(this.config.getCodecName());
        if (codecInfo == null) {
            LOG.error("prepare Unable to find an appropriate codec for " + this.config.getCodecName());
            return false;
        }
        LOG.info("prepare selected codec: " + codecInfo.getName());
        // Sample rate and channel count are fixed here; the config supplies only the codec name
        // and bitrate.
        final MediaFormat format
                = MediaFormat.createAudioFormat(this.config.getCodecName(), 48000, 2);

        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, this.config.getBitrate());
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO);
        LOG.info("format: " + format);
        try {
            createEncoder(this.config.getCodecName());
            configure(format, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return true;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Runs on AudioRecorder's calling thread; each data chunk blocks in feedInput until the codec
     * takes it or the listener stops running. Configure and stop events are ignored.
     */
    private class FrameSink implements AudioRecorder.RecordingListener {

        @Override
        public void onConfigure(int sampleRate, int inputChannels, int sourceDataSize,
                                int bufferSize) {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onData(int length, ByteBuffer buffer, long timestamp) {
            feedInput(buffer, length, timestamp);
        }
    }

    @Override
    protected Serializable processOutput(int outputBufferId, MediaCodec.BufferInfo bufferInfo,
                                         Serializable stateOrNull) throws EncoderException {
        @NonNull FormatState state;
        if (stateOrNull != null) {
            state = ((FormatState) stateOrNull);
        } else {
            state = new FormatState(false);
        }
        if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            final MediaFormat outputFormat = mediaCodec.getOutputFormat();
            LOG.debug("format changed is found." + outputFormat);
            // A second format change throws; the base loop catches it, calls onError and ends the
            // encoder thread.
            if (state.isFormatChanged()) {
                // すでにformatChangedが呼び出されていたときの処理。
                throw new EncoderException("Detected double format change.");
            }
            listener.onFormatChanged(this, outputFormat);

            // Polls every 10 ms with no timeout, so the encoder thread blocks until the listener
            // is ready; an interrupt is only logged and polling goes on.
            while (!listener.isOutputReady(this)) {
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                    LOG.error(e.getMessage(), e);
                }
            }
            state.setFormatChanged(true);
        } else if (outputBufferId >= 0) {
            // Empty, codec-config and end-of-stream buffers are skipped here; the base loop still
            // releases them.
            if (bufferInfo.size <= 0 ||
                    (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 ||
                    (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                LOG.warn(
                        "invalid data flag=" + bufferInfo.flags +
                                " data size=" + bufferInfo.size);
                return state;
            }
            // Data arriving before the format change has been reported is dropped.
            if (state.isFormatChanged()) {
                final ByteBuffer encodedBuffer = getOutputBuffer(outputBufferId);
                listener.onOutputBuffer(this, encodedBuffer, bufferInfo);
            }
        }
        return state;
    }

    @Override
    protected void onStart() {
        // Called from the encoder thread's finally block before the codec is stopped and released,
        // so no more chunks are fed after that point.
        LOG.info("recordFinished");
        if (recordListener != null) {
            AudioRecorder.removeListener(recordListener);
            recordListener = null;
        }
    }

    @Override
    protected void onStop() {
        LOG.info("recordStarted");
        // Called on the encoder thread right after mediaCodec.start(), so recorded audio only
        // reaches a running codec.
        recordListener = new FrameSink();
        AudioRecorder.addListener(recordListener, true);
    }
}
