/*
 * Base for Android MediaCodec encoders whose encoded output is handed to an EncoderHost. For
 * encoders that use surface input, startRecording spawns a named thread. That thread gives the
 * host the input surface, starts the codec, then drains output buffers through processOutput until
 * started is cleared or the host reports stopping, and finally notifies the host and releases the
 * codec. Byte-buffer input instead goes through queueInput, and subclasses forward finished frames
 * to the host through writeFrame or writeFrameWithMeta.
 */
package app.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import app.media.BaseEncoder;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Calendar;
import jp.co.draratro.promobile.streamingsdk.StmtConstants;
import media.opus.MediaOpusMetadata;
import logging.Logger2;
import logging.LoggerFactory;

public abstract class MediaEncoder extends BaseEncoder {
    private static final Logger2 LOG = LoggerFactory.getLogger(MediaEncoder.class);
    /**
     * Shared by both the caller's thread and the encoder thread; its isStopping flag ends both the
     * input wait loop and the output drain loop.
     */
    protected final EncoderHost host;

    public abstract StmtConstants.MediaType getMediaType();

    public MediaEncoder(EncoderHost host) {
        LOG.info("MediaCommonEncoder");
        this.host = host;
        this.encoderThread = null;
        this.started = false;
    }

    static logging.Logger2 getLogger() {
        return LOG;
    }

    /**
     * Polls for a free input buffer with a 100000 µs (100 ms) timeout per try and returns without
     * queueing anything if the host starts stopping first. When length is zero or negative, an
     * empty buffer is still queued with timestamp ts.
     */
    protected void queueInput(ByteBuffer data, int length, long ts) {
        while (!host.isStopping()) {
            int index = mediaCodec.dequeueInputBuffer(100000L);
            if (index >= 0) {
                ByteBuffer inputBuffer = mediaCodec.getInputBuffer(index);
                if (data != null) {
                    inputBuffer.clear();
                    inputBuffer.put(data);
                }
                if (length > 0) {
                    mediaCodec.queueInputBuffer(index, 0, length, ts, 0);
                } else {
                    mediaCodec.queueInputBuffer(index, 0, 0, ts, 0);
                }
                return;
            }
        }
    }

    public interface EncoderHost {
        boolean isActive();
        boolean isStopping();
        boolean isStreaming();
        long getTimestamp();
        void flush();
        void queueFrame(BufferPool.PooledBuffer frame, int length, long pts, StmtConstants.MediaType type, long encoderSeq);
        void sendFrame(MediaOpusMetadata metadata, BufferPool.PooledBuffer frame, int length, long pts, StmtConstants.MediaType type, long encoderSeq);
        void onEncoderStopped(MediaEncoder encoder);
        void startStreaming();
        void updateTimestamp(double videoProc, int hour, int minute, int second, int millisecond, boolean useWallClock);
        void writeOutput(StmtConstants.MediaType type, Object nativeWindow);
    }

    protected final MediaFormat getOutputFormat() {
        return mediaCodec.getOutputFormat();
    }

    protected final long getTimestamp() {
        return host.getTimestamp();
    }

    protected final void writeFrame(BufferPool.PooledBuffer frame, int length, long pts, StmtConstants.MediaType type, long encoderSeq) {
        host.queueFrame(frame, length, pts, type, encoderSeq);
    }

    protected final void writeFrameWithMeta(MediaOpusMetadata metadata, BufferPool.PooledBuffer frame, int length, long pts, StmtConstants.MediaType type, long encoderSeq) {
        host.sendFrame(metadata, frame, length, pts, type, encoderSeq);
    }

    /**
     * Sends the hour, minute and second from the device's local calendar, always with millisecond
     * 0, the constant 30.0 and false.
     */
    protected final void updateTimestamp() {
        Calendar calendar = Calendar.getInstance();
        host.updateTimestamp(30.0d, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), 0, false);
    }

    /**
     * Returns whether surface input is used; when it is not, no thread is created and nothing is
     * started here.
     */
    public boolean startRecording() {
        boolean surfaceInput = usesSurfaceInput();
        if (surfaceInput) {
            this.encoderThread = new Thread() {
                @Override
                public void run() {
                    host.writeOutput(getMediaType(), getSurface());
                    mediaCodec.start();
                    onStop();
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    // Counts consecutive try-again results. At 100 ms per poll, 300 of them is
                    // about 30 s; the next one logs once and then falls through to the reset
                    // below, so counting starts over.
                    int i = 0;
                    // Whatever processOutput returns is passed back to it on the next call,
                    // carrying state across buffers.
                    Serializable obj = null;
                    try {
                        while (started && !host.isStopping()) {
                            int dequeueOutputBuffer = mediaCodec.dequeueOutputBuffer(bufferInfo, 100000L);
                            // -1: no output available yet
                            if (dequeueOutputBuffer == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                getLogger().info("do nothing");
                                if (i < 300) {
                                    i++;
                                    continue;
                                }
                                getLogger().debug("DEQUEUE_ERROR_COUNT");
                            } else {
                                // -2: output format changed, handled together with real output buffers
                                if (!(dequeueOutputBuffer >= 0) && dequeueOutputBuffer != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                    continue;
                                }
                                obj = processOutput(dequeueOutputBuffer, bufferInfo, obj);
                                // Only real buffer indices are released; the format-changed code
                                // does not refer to a buffer.
                                if (dequeueOutputBuffer >= 0) {
                                    mediaCodec.releaseOutputBuffer(dequeueOutputBuffer, false);
                                }
                            }
                            i = 0;
                        }
                    } catch (Exception e) {
                        getLogger().warn(e.getMessage(), e);
                    } finally {
                        // Runs after a normal exit or an exception; the host is told the encoder
                        // stopped before the codec is stopped, released and cleared.
                        onStart();
                        host.onEncoderStopped(MediaEncoder.this);
                        if (mediaCodec != null) {
                            mediaCodec.stop();
                            mediaCodec.release();
                            mediaCodec = null;
                        }
                    }
                }
            };
            // Set before the thread starts so that the loop condition holds on its first check.
            this.started = true;
            this.encoderThread.setName(getName());
            this.encoderThread.start();
            LOG.info("startRecording");
        }
        return surfaceInput;
    }

    /**
     * Does not join the thread; clearing started lets the drain loop exit at its next check,
     * within about one 100 ms poll, and the codec is released on that thread.
     */
    public void stopRecording() {
        LOG.info("stopRecording");
        if (this.encoderThread != null) {
            this.started = false;
            this.encoderThread = null;
        }
    }
}
