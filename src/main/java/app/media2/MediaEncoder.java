/*
 * Base for MediaCodec encoders that run their output loop on a dedicated thread. A subclass
 * prepares the codec in usesSurfaceInput; startRecording then starts a thread that reports the
 * surface, starts the codec, calls the onStop hook and drains output. Each output buffer goes to
 * processOutput together with an opaque Serializable state that is passed from one call to the
 * next. stopRecording clears the shared started flag so the loop exits, after which the thread
 * calls onStart and onFinished and releases the codec. feedInput serves encoders that push byte
 * buffers instead of using a surface.
 */
package app.media2;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.nio.ByteBuffer;

import app.media.BaseEncoder;

import yd.Logger2;
import yd.LoggerFactory;

public abstract class MediaEncoder extends BaseEncoder {
    private static final Logger2 LOG = LoggerFactory.getLogger(MediaEncoder.class);

    /**
     * Used both from the encoder thread and from the threads that call feedInput and
     * stopRecording.
     */
    protected final EncoderListener listener;

    public MediaEncoder(@NonNull EncoderListener listener) {
        this.listener = listener;
    }

    public interface EncoderListener {
        boolean isRunning();
        void onStop(MediaEncoder mediaEncoder);
        void onFormatChanged(MediaEncoder mediaEncoder, @NonNull MediaFormat outputMediaFormat);
        boolean isOutputReady(MediaEncoder mediaEncoder);
        void onOutputBuffer(MediaEncoder mediaEncoder, ByteBuffer data, MediaCodec.BufferInfo bufferInfo);
        void onError();
        void onSurfaceReady(MediaEncoder mediaEncoder, Surface surface);
        void onFinished(MediaEncoder mediaEncoder);
    }

    /**
     * Retries while the listener is running, waiting up to 100000 µs (100 ms) per attempt for a
     * free input buffer. If the listener stops first, the data is dropped. The remaining bytes of
     * buffer are copied in, advancing its position, and length bytes are queued at offset 0 with
     * no flags; a length of zero or less queues an empty buffer.
     */
    protected void feedInput(@NonNull ByteBuffer buffer, int length, long presentationTimeUs) {
        while (listener.isRunning()) {
            final int inputBufferId = mediaCodec.dequeueInputBuffer(100000L);
            if (inputBufferId < 0) {
                continue;
            }
            final ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputBufferId);
            if (inputBuffer != null) {
                inputBuffer.clear();
                // ByteBuffer.put throws BufferOverflowException when the source holds more bytes
                // than the input buffer has room for.
                inputBuffer.put(buffer);
            }
            if (length > 0) {
                mediaCodec.queueInputBuffer(
                        inputBufferId, 0, length, presentationTimeUs, 0);
            } else {
                mediaCodec.queueInputBuffer(inputBufferId, 0, 0, presentationTimeUs, 0);
            }
            break;
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean startRecording() {
        // When preparation fails, no thread is created and false is returned.
        final boolean prepared = usesSurfaceInput();
        if (prepared) {
            encoderThread = new Thread() {
                @Override
                public void run() {
                    // getSurface runs after configure and before start, the order MediaCodec
                    // requires for createInputSurface.
                    listener.onSurfaceReady(MediaEncoder.this, getSurface());
                    mediaCodec.start();
                    onStop();
                    final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    int timeoutCount = 0;
                    // 300 empty polls of 100 ms each, about 30 s with no output, trigger onError;
                    // the counter then resets to 0 and polling continues while started.
                    final int timeoutMaxCount = 300;
                    Serializable st = null;
                    try {
                        while (started) {
                            final int outputBufferId
                                    = mediaCodec.dequeueOutputBuffer(bufferInfo, 100000L);
                            if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                LOG.info("do nothing");
                                if (timeoutCount < timeoutMaxCount) {
                                    timeoutCount++;
                                    continue;
                                } else {
                                    listener.onError();
                                }
                            } else if (outputBufferId >= 0 || outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                st = processOutput(outputBufferId, bufferInfo, st);
                                if (outputBufferId >= 0) {
                                    // The buffer is released right after processOutput, so a
                                    // subclass must finish with its contents inside that call.
                                    mediaCodec.releaseOutputBuffer(outputBufferId, false);
                                }
                            } else {
                                continue;
                            }
                            timeoutCount = 0;
                        }
                    } catch (final Exception e) {
                        LOG.warn(e.getMessage(), e);
                        listener.onError();
                    } finally {
                        // Runs after a normal stop or an exception: the onStart hook first, then
                        // onFinished, then stop and release of the codec.
                        onStart();
                        listener.onFinished(MediaEncoder.this);
                        if (mediaCodec != null) {
                            mediaCodec.stop();
                            mediaCodec.release();
                            mediaCodec = null;
                        }
                    }
                }
            };
            // Set before the thread starts so its loop sees true on the first check.
            started = true;
            encoderThread.setName(getName());
            encoderThread.start();

            LOG.info("startRecording");
        }
        return prepared;
    }

    /**
     * Does not wait for the thread, which exits after its current dequeue of up to 100 ms and
     * releases the codec on its own. onFinished is called here and again from the thread's finally
     * block; it is still called once even if recording never started.
     */
    public void stopRecording() {
        if (encoderThread != null) {
            started = false;
            encoderThread = null;
        }
        if (listener.isRunning()) {
            listener.onStop(this);
        }
        listener.onFinished(this);
    }

    static Logger2 getLogger() {
        return LOG;
    }
}
