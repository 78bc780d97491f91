/*
 * Turns recorder audio into encoded frames, each prefixed by a 7-byte header in a pooled direct
 * buffer, and passes them to writeFrame as audio. usesSurfaceInput configures a 48 kHz stereo
 * AAC-LC codec and resets the pool. onStop registers a BufferCallback whose onData feeds
 * queueInput, and onStart removes it. processOutput handles each codec output: it drops data until
 * the first format change and skips invalid frames. Frames wait in AudioStockQueue while the host
 * is not streaming, or while getTimestamp() is not positive or is later than the frame. Once
 * sending starts, stocked frames at or after the timestamp go out before the current one.
 */
package app.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import app.audio2.AudioRecorder;
import app.media.AudioEncoderConfig;
import app.media.BaseEncoder;
import app.util.StringUtils;

import logging.Logger2;
import logging.LoggerFactory;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.draratro.promobile.streamingsdk.StmtConstants;

public class AudioEncoder extends MediaEncoder {
    /**
     * Thirty direct buffers of 4096 bytes each. When the header plus the output limit exceeds
     * 4096, acquire allocates an exact-size buffer in place of a free one.
     */
    private final BufferPool bufferPool = new BufferPool("Audio", 4096, 30);
    /**
     * Set in onStop and cleared in onStart, so it is null while no listener is registered.
     */
    private AudioRecorder.RecordingListener callback; 
    private AudioEncoderConfig config; 
    /**
     * Holds frames back until sending starts, across processOutput calls on this encoder.
     */
    private final AudioStockQueue stockQueue = new AudioStockQueue();

    private static  final Logger2 log = LoggerFactory.getLogger(AudioEncoder.class);


    public AudioEncoder(EncoderHost encoderHost, AudioEncoderConfig audioEncoderConfig) {
        super(encoderHost);
        this.config = audioEncoderConfig;
    }

    /**
     * Builds a 7-byte header. frameLength is the whole frame length, header included, split across
     * bytes 3 to 5. Example: frameLength = 407 gives byte 3 = 128 (407 >> 11 is 0), byte 4 = 50 and
     * byte 5 = 255 (7 << 5 plus 31). processOutput keeps frameLength at or below 4110, so
     * frameLength >> 11 is at most 2.
     */
    private byte[] createAdtsHeader(int frameLength) {
        return new byte[]{-1, -15, 76, (byte) ((frameLength >> 11) + 128), (byte) ((frameLength & 2047) >> 3), (byte) (((frameLength & 7) << 5) + 31), -4};
    }

    /**
     * Lets the static nested AudioStockQueue log through this class's logger.
     */
    static Logger2 getLogger() {
        return log;
    }

    @Override
    public StmtConstants.MediaType getMediaType() {
        return StmtConstants.MediaType.AUDIO;
    }

    @Override
    protected Serializable processOutput(int outputBufferId, MediaCodec.BufferInfo bufferInfo, Serializable stateFromPreviousCall) throws BaseEncoder.EncoderException {
        // A null state means the first call, which starts with drainStart false. Every path
        // returns this same object so the caller can pass it back on the next call.
        AudioDequeueData audioDequeueData = stateFromPreviousCall != null ? (AudioDequeueData) stateFromPreviousCall : new AudioDequeueData();

        // A format change marks the start of draining, and a second one on the same state throws.
        // Other negative ids, such as try-again codes, fall through and change nothing.
        if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            if (audioDequeueData.isDrainStart()) {
                throw new BaseEncoder.EncoderException("Detected double format change.");
            }
            audioDequeueData.setDrainStart(true);
        } else if (outputBufferId < 0) {
        } else {
            int size = bufferInfo.size;
            // Rejects empty frames and frames over 4103 bytes. Also rejects frames flagged
            // codec-config (2) or end-of-stream (4).
            if (size <= 0 || size > 4103 || (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                log.warn("invalid data flag=" + bufferInfo.flags + " data size=" + bufferInfo.size);
            } else if (!audioDequeueData.isDrainStart()) {
                // Frames that arrive before the first format change are only logged and skipped.
                log.warn("too early data.");
            } else {
                ByteBuffer outputBuffer = getOutputBuffer(outputBufferId);
                // The value is in microseconds. The tick conversion below multiplies before it
                // divides, so 20000 µs becomes 960 ticks and 1 µs becomes 0.
                long presentationTimeUs = bufferInfo.presentationTimeUs;

                // presentation time converted to 48 kHz clock ticks
                long rtpTime = ((presentationTimeUs * 48000L) / 1000) / 1000;


                // The pool request is sized from the output buffer's limit, while the header
                // length uses bufferInfo.size + 7. For example, a size of 1000 gives a frameLength
                // of 1007.
                int limit = outputBuffer.limit();
                byte[] adtsHeader = createAdtsHeader(bufferInfo.size + 7);

                // acquire clears the pooled buffer, so the header lands at position 0. The codec
                // output follows it, copied from its current position up to its limit.
                BufferPool.PooledBuffer pooledBuffer = this.bufferPool.acquire((adtsHeader.length + limit));
                ByteBuffer buffer = pooledBuffer.getBuffer();
                buffer.put(adtsHeader);
                buffer.put(outputBuffer);


                ((Buffer) buffer).flip();

                long timestamp = getTimestamp();
                if (!this.host.isStreaming() || 0 >= timestamp || timestamp > presentationTimeUs) {
                    // Once five frames are stocked, later frames pass true, which skips the gap
                    // check in add. The queue then grows up to its 24-frame cap without being
                    // cleared.
                    if (this.stockQueue.isFull()) {


                        this.stockQueue.add(presentationTimeUs, buffer.limit(), pooledBuffer, rtpTime, true);
                        return audioDequeueData;
                    }
                    this.stockQueue.add(presentationTimeUs, buffer.limit(), pooledBuffer, rtpTime, false);
                    // host.flush() runs only when a normal add takes the count to five; after
                    // that, the full branch above returns first.
                    if (this.stockQueue.isFull()) {
                        this.host.flush();
                    }
                    return audioDequeueData;
                }


                // Sending has started. Stocked frames at or after the timestamp go out first, in
                // insertion order, and drainFrom releases the older ones.
                if (this.stockQueue.hasData()) {
                    AudioEncodeStockData[] stockedFrames = this.stockQueue.drainFrom(timestamp);
                    log.info("audio stock data num=" + stockedFrames.length);
                    for (AudioEncodeStockData audioEncodeStockData : stockedFrames) {
                        log.info("send audio stock data systemtime=" + audioEncodeStockData.getSystemTime());
                        writeFrame(audioEncodeStockData.getBuffer(), audioEncodeStockData.getSize(), audioEncodeStockData.getRtpTime(), StmtConstants.MediaType.AUDIO, audioEncodeStockData.getSystemTime());
                    }
                }


                // The current frame follows the stocked ones. This method does not release buffers
                // it passes to writeFrame.
                writeFrame(pooledBuffer, buffer.limit(), rtpTime, StmtConstants.MediaType.AUDIO, presentationTimeUs);
                return audioDequeueData;
            }
        }
        return audioDequeueData;
    }

    /**
     * Returns false if the codec name is empty, if no codec info matches it, or if createEncoder
     * or configure throws. Otherwise it resets the pool and returns true. The codec name is also
     * passed as the format's MIME type.
     */
    @Override 
    protected boolean usesSurfaceInput() {
        log.debug("prepare:");
        if (StringUtils.isEmpty(this.config.getCodecName())) {
            log.error("prepare codecName is empty");
            return false;
        }
        MediaCodecInfo codecInfo = BaseEncoder.getCodecInfo(this.config.getCodecName());
        if (codecInfo == null) {
            log.error("prepare Unable to find an appropriate codec for " + this.config.getCodecName());
            return false;
        }
        log.debug("prepare selected codec: " + codecInfo.getName());
        // Requests 48000 Hz with two channels, the LC profile and the configured bitrate.
        MediaFormat format = MediaFormat.createAudioFormat(this.config.getCodecName(), 48000, 2);
        format.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger("bitrate", this.config.getBitrate());
        format.setInteger("channel-count", 2);
        format.setInteger("channel-mask", 12);
        log.debug("format: " + format);
        try {
            createEncoder(this.config.getCodecName());
            configure(format, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
        // Moves every in-use buffer back to the free list, so a new session starts with the whole
        // pool.
        this.bufferPool.reclaimAll();
        return true;
    }

    @Override
    protected void onStart() {


        // Reads the field once, unregisters the listener, then nulls the field, so a second call
        // finds null and does nothing.
        AudioRecorder.RecordingListener recordingListener = this.callback;
        if (recordingListener != null) {
            AudioRecorder.removeListener(recordingListener);
            this.callback = null;
        }

    }

    @Override 
    protected void onStop() {
        // MediaEncoder calls this hook right after the codec starts and onStart when its loop
        // ends: a new listener per start, removed in onStart, so recorder data reaches the
        // encoder only between the two.
        this.callback = new BufferCallback();
        AudioRecorder.addListener(this.callback, true);
    }

    /**
     * A list of frames held back before sending. add clears it after a time gap or drops its
     * oldest entry past 24 entries, and drainFrom empties it.
     */
    private static class AudioStockQueue {
        private final AudioEncodeStockData[] stock;
        private final List<AudioEncodeStockData> stockList;

        private AudioStockQueue() {
            // Empty array that drainFrom returns when no frame qualifies, shared across calls.
            this.stock = new AudioEncodeStockData[0];
            this.stockList = new ArrayList();
        }

        public void add(long systemTime, int size, BufferPool.PooledBuffer buffer, long rtpTime, boolean drainStart) {

            // With drainStart false, a gap of 22 ms or more since the last stocked frame first
            // releases and discards the whole stock. Times are in microseconds, as processOutput
            // passes them. Example: a last frame at 100000 and a new one at 122000 gives 22 and
            // clears; 121999 gives 21 and keeps.
            if (!drainStart && this.stockList.size() > 0) {
                if (22 <= (systemTime - this.stockList.get(this.stockList.size() - 1).getSystemTime()) / 1000) {
                    AudioEncoder.getLogger().info("AudioEncoder is unstable.");
                    for (AudioEncodeStockData data : this.stockList) {
                        data.getBuffer().release();
                    }
                    this.stockList.clear();
                }
            }

            // At 24 entries, the oldest is released and removed before the new one is added, so
            // the list never exceeds 24.
            if (24 <= this.stockList.size()) {
                AudioEncoder.getLogger().info("delete audio stock data systemtime=" + this.stockList.get(0).getSystemTime());
                this.stockList.remove(0).getBuffer().release();
            }

            this.stockList.add(new AudioEncodeStockData(systemTime, size, buffer, rtpTime));
            AudioEncoder.getLogger().debug("Added Audio Data systemtime=" + systemTime + " position=" + buffer.getBuffer().position() + " limit=" + buffer.getBuffer().limit() + " capacity=" + buffer.getBuffer().capacity() + " size= " + size);
        }

        /**
         * Returns stocked frames with systemTime ≥ startTime in insertion order. The queue is
         * emptied either way.
         */
        public AudioEncodeStockData[] drainFrom(long startTime) {
            AudioEncoder.getLogger().debug("get stock data system time=" + startTime);
            List<AudioEncodeStockData> drained = new ArrayList<>();
            Iterator<AudioEncodeStockData> it = this.stockList.iterator();
            while (it.hasNext()) {
                AudioEncodeStockData audioEncodeStockData = it.next();
                // Frames earlier than startTime are released here. Kept frames pass to the caller
                // with their buffers still acquired.
                if (startTime <= audioEncodeStockData.getSystemTime()) {
                    drained.add(audioEncodeStockData);
                } else {
                    audioEncodeStockData.getBuffer().release();
                }
            }
            this.stockList.clear();

            return drained.size() > 0 ? drained.toArray(new AudioEncodeStockData[drained.size()]) : this.stock;
        }

        public boolean hasData() {
            return this.stockList.size() > 0;
        }

        public boolean isFull() {
            // Five or more stocked frames count as full, yet add still accepts more, up to 24.
            return 5 <= this.stockList.size();
        }
    }

    /**
     * Record of one stocked frame: its presentation time, its length including the header, its
     * pooled buffer and its time in 48 kHz ticks.
     */
    private static final class AudioEncodeStockData {
        private final BufferPool.PooledBuffer buffer;
        private final long rtpTime;
        private final int size;
        private final long systemTime;

        public AudioEncodeStockData(long systemTime, int size, BufferPool.PooledBuffer buffer, long rtpTime) {
            this.systemTime = systemTime;
            this.size = size;
            this.buffer = buffer;
            this.rtpTime = rtpTime;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof AudioEncodeStockData)) {
                return false;
            }
            AudioEncodeStockData audioEncodeStockData = (AudioEncodeStockData) obj;
            // Compares the three numbers first, then the buffers, treating two null buffers as
            // equal.
            if (getSystemTime() != audioEncodeStockData.getSystemTime() || getSize() != audioEncodeStockData.getSize() || getRtpTime() != audioEncodeStockData.getRtpTime()) {
                return false;
            }
            BufferPool.PooledBuffer buffer = getBuffer();
            BufferPool.PooledBuffer otherBuffer = audioEncodeStockData.getBuffer();
            if (buffer == null) {
                if (otherBuffer != null) {
                    return false;
                }
            } else if (!buffer.equals(otherBuffer)) {
                return false;
            }
            return true;
        }

        public BufferPool.PooledBuffer getBuffer() {
            return this.buffer;
        }

        public long getRtpTime() {
            return this.rtpTime;
        }

        public int getSize() {
            return this.size;
        }

        public long getSystemTime() {
            return this.systemTime;
        }

        @Override
        public int hashCode() {
            long systemTime = getSystemTime();
            // Mixes the fields with multiplier 59 and folds each long by xoring its high and low
            // 32 bits. A null buffer contributes 43.
            int result = ((((((int) (systemTime ^ (systemTime >>> 32))) + 59) * 59) + getSize()) * 59) + ((int) (getRtpTime() ^ (getRtpTime() >>> 32)));
            BufferPool.PooledBuffer buffer = getBuffer();
            return (result * 59) + (buffer == null ? 43 : buffer.hashCode());
        }

        @Override
        public String toString() {
            return "AudioStreamingEncoder.AudioEncodeStockData(mSystemTime=" + getSystemTime() + ", mSize=" + getSize() + ", mBuffer=" + getBuffer() + ", mRtpTime=" + getRtpTime() + ")";
        }
    }

    /**
     * Recorder listener installed by onStop. Only onData does work: it forwards the byte count,
     * the buffer and posInNS to queueInput.
     */
    private class BufferCallback implements AudioRecorder.RecordingListener {
        private BufferCallback() {
        }

        @Override
        public void onConfigure(int channelName, int pcmEncoding, int samplingRate, int bufferBytes) {
        }

        @Override
        public void onData(int bytes, ByteBuffer buffer, long posInNS) {

            AudioEncoder.this.queueInput(buffer, bytes, posInNS);
        }

        @Override
        public void onStop() {
        }
    }

    /**
     * State carried across processOutput calls. drainStart turns true at the first format change.
     */
    private static class AudioDequeueData implements Serializable {
        private boolean drainStart;

        /**
         * Keeps equals symmetric, because each side must accept the other as an AudioDequeueData.
         */
        protected boolean canEqual(Object obj) {
            return obj instanceof AudioDequeueData;
        }

        public boolean isDrainStart() {
            return this.drainStart;
        }

        public void setDrainStart(boolean drainStart) {
            this.drainStart = drainStart;
        }

        private AudioDequeueData() {
            this.drainStart = false;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            return (obj instanceof AudioDequeueData) && ((AudioDequeueData) obj).canEqual(this) && isDrainStart() == ((AudioDequeueData) obj).isDrainStart();
        }

        @Override
        public int hashCode() {
            // Yields 138 when drainStart is true and 156 when it is false.
            return 59 + (isDrainStart() ? 79 : 97);
        }

        @Override
        public String toString() {
            return "AudioStreamingEncoder.AudioDequeueData(mDrainStart=" + isDrainStart() + ")";
        }
    }
}
