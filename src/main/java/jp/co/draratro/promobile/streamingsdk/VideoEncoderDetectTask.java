/*
 * Probes video encoders on a background thread and posts the result to the main thread.
 * doInBackground first picks the logger, which detect and measureKeepsBitrate rely on, so those
 * run only from there. It then runs detect for H.264 and H.265 in turn. Each detect call finds an
 * encoder for the type, reads its capabilities and encodes a short synthetic clip through
 * measureKeepsBitrate, which feeds frames from fillFrame. Both three-flag arrays are then packed
 * into one StmtVideoEncoderCharacteristicData for onPostExecute.
 */
package jp.co.draratro.promobile.streamingsdk;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.Random;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * Probes the device's H.264 and H.265 encoders: whether one exists, whether it offers constant
 * bitrate control, and whether it keeps its bitrate when frames arrive at half the configured
 * frame rate. The result is handed to the callback on the main thread.
 */
class VideoEncoderDetectTask extends AsyncTask<String, Void, StmtVideoEncoderCharacteristicData> {

    interface DetectCallback {
        void onDetected(StmtVideoEncoderCharacteristicData data);
    }

    private static final int WIDTH = 640;
    private static final int HEIGHT = 360;
    private static final int BITRATE = 2000000;
    private static final int FRAME_RATE = 30;
    /**
     * Frames are fed at half the configured rate, 15 fps, for 4 seconds.
     */
    private static final long FRAME_INTERVAL_US = 2 * 1000000L / FRAME_RATE;
    /**
     * At 66,666 µs a frame, 60 frames span 3,999,960 µs, about 4 seconds of presentation time.
     */
    private static final int FRAME_COUNT = 60;
    /**
     * Midway between keeping the bitrate (1.0) and halving it with the frame rate (0.5).
     */
    private static final double KEEP_RATIO = 0.75;
    /**
     * Each dequeue of an input or output buffer waits at most 10 ms.
     */
    private static final long TIMEOUT_US = 10000L;
    /**
     * Wall-clock cap on one measurement, so a stalled encoder cannot hold the task forever.
     */
    private static final long PROBE_LIMIT_MS = 10000L;

    private final DetectCallback callback;
    private Logger2 logger;

    VideoEncoderDetectTask(final DetectCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected StmtVideoEncoderCharacteristicData doInBackground(String... params) {
        // The first parameter, when present, names the logger; without it the class logger is
        // used.
        String loggerId = (params.length > 0) ? params[0] : null;
        logger = (loggerId != null) ? StmtLogger.getLogger(loggerId) : LoggerFactory.getLogger(VideoEncoderDetectTask.class);

        boolean[] h264 = detect(MediaFormat.MIMETYPE_VIDEO_AVC);
        boolean[] h265 = detect(MediaFormat.MIMETYPE_VIDEO_HEVC);
        // Each array holds keeps-bitrate, supported, controllable in that order, matching the
        // constructor's argument order for H.264 and then H.265.
        return new StmtVideoEncoderCharacteristicData(h264[0], h264[1], h264[2], h265[0], h265[1], h265[2]);
    }

    @Override
    protected void onPostExecute(StmtVideoEncoderCharacteristicData data) {
        // The callback may be null, and then the result is dropped.
        if (callback != null) {
            callback.onDetected(data);
        }
    }

    /**
     * @return keeps-bitrate, supported, controllable
     */
    private boolean[] detect(String mimeType) {
        boolean keepsBitrate = false;
        boolean supported = false;
        boolean controllable = false;

        // Only the first matching encoder in the list is probed.
        MediaCodecInfo info = findEncoder(mimeType);
        if (info != null) {
            supported = true;
            MediaCodecInfo.EncoderCapabilities encoderCapabilities =
                    info.getCapabilitiesForType(mimeType).getEncoderCapabilities();
            // Null encoder capabilities count as not controllable.
            controllable = encoderCapabilities != null
                    && encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            // A failed measurement leaves keepsBitrate false but still reports supported and
            // controllable.
            try {
                keepsBitrate = measureKeepsBitrate(info.getName(), mimeType);
            } catch (Exception e) {
                logger.exception("detect: " + mimeType + " measurement failed", e);
            }
        }
        logger.info("detect: " + mimeType + " supported=" + supported + " controllable=" + controllable
                + " keepsBitrate=" + keepsBitrate);
        return new boolean[]{keepsBitrate, supported, controllable};
    }

    private static MediaCodecInfo findEncoder(String mimeType) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                // MIME types are compared ignoring case.
                if (type.equalsIgnoreCase(mimeType)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Configures the encoder for FRAME_RATE and feeds it frames at half that rate. An encoder whose
     * rate control follows the timestamps keeps the configured bitrate; one that assumes the
     * configured frame rate produces about half of it.
     */
    private boolean measureKeepsBitrate(String codecName, String mimeType) throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, WIDTH, HEIGHT);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        // Created before the try, so the finally block releases it even when configure or start
        // throws.
        MediaCodec codec = MediaCodec.createByCodecName(codecName);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            // The fixed seed gives both codecs the same frame content on every run.
            Random random = new Random(0);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            long deadline = SystemClock.elapsedRealtime() + PROBE_LIMIT_MS;
            int queued = 0;
            long encodedBytes = 0;
            boolean inputDone = false;
            boolean outputDone = false;

            // Each pass feeds at most one input buffer and drains at most one output buffer.
            while (!outputDone && SystemClock.elapsedRealtime() < deadline) {
                if (!inputDone) {
                    int inputIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inputIndex >= 0) {
                        // Frame n is stamped n × 66,666 µs, so the end-of-stream buffer after 60
                        // frames carries 3,999,960 µs.
                        long presentationTimeUs = queued * FRAME_INTERVAL_US;
                        if (queued < FRAME_COUNT) {
                            fillFrame(codec, inputIndex, random);
                            // 640 × 360 × 3 / 2 = 345,600 bytes, one YUV 4:2:0 frame.
                            codec.queueInputBuffer(inputIndex, 0, WIDTH * HEIGHT * 3 / 2, presentationTimeUs, 0);
                            queued++;
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        }
                    }
                }

                int outputIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
                if (outputIndex >= 0) {
                    // Codec-config buffers carry setup data rather than frames, so they are left
                    // out of the count.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        encodedBytes += bufferInfo.size;
                    }
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                    // Every dequeued output buffer must be handed back, or the encoder runs out of
                    // buffers.
                    codec.releaseOutputBuffer(outputIndex, false);
                }
            }

            // Reaching the deadline before the end-of-stream output counts as not keeping the
            // bitrate.
            if (!outputDone || queued == 0) {
                logger.warn("measureKeepsBitrate: " + mimeType + " did not finish.");
                return false;
            }

            double seconds = (queued * FRAME_INTERVAL_US) / 1000000.0;
            // For example, 1,000,000 bytes over 3.99996 s gives about 2,000,020 bps.
            double bitrate = encodedBytes * 8 / seconds;
            logger.info("measureKeepsBitrate: " + mimeType + " target=" + BITRATE + " measured=" + (long) bitrate);
            // The threshold is 2,000,000 × 0.75 = 1,500,000 bps, roughly 750,000 encoded bytes
            // over the 4 seconds.
            return bitrate >= BITRATE * KEEP_RATIO;
        } finally {
            try {
                // stop throws IllegalStateException when start was never reached; it is caught so
                // release still runs.
                codec.stop();
            } catch (IllegalStateException e) {
                // not started
            }
            codec.release();
        }
    }

    /**
     * Luma of random 16x16 blocks, neutral chroma: detailed enough that the encoder spends its
     * whole budget.
     */
    private static void fillFrame(MediaCodec codec, int index, Random random) {
        Image image = codec.getInputImage(index);
        if (image == null) {
            // Without an Image view, the whole frame is filled with random bytes, cut to the
            // buffer's remaining space.
            ByteBuffer buffer = codec.getInputBuffer(index);
            byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
            random.nextBytes(frame);
            buffer.clear();
            buffer.put(frame, 0, Math.min(frame.length, buffer.remaining()));
            return;
        }
        Image.Plane[] planes = image.getPlanes();
        // 360 / 16 rounds down to 22, yet rows up to 359 reach block row 22, so 40 × 23 = 920
        // blocks are drawn.
        byte[] blocks = new byte[(WIDTH / 16) * (HEIGHT / 16 + 1)];
        random.nextBytes(blocks);
        for (int plane = 0; plane < planes.length; plane++) {
            ByteBuffer buffer = planes[plane].getBuffer();
            int rowStride = planes[plane].getRowStride();
            int pixelStride = planes[plane].getPixelStride();
            // The chroma planes of 4:2:0 are 320 × 180.
            int width = (plane == 0) ? WIDTH : WIDTH / 2;
            int height = (plane == 0) ? HEIGHT : HEIGHT / 2;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // For example, pixel (100, 50) takes block (50 / 16) × 40 + 100 / 16 = 3 × 40
                    // + 6 = 126.
                    byte value = (plane == 0) ? blocks[(y / 16) * (WIDTH / 16) + (x / 16)] : (byte) 128;
                    // Absolute puts at row and pixel strides handle both planar and interleaved
                    // layouts without moving the buffer position.
                    buffer.put(y * rowStride + x * pixelStride, value);
                }
            }
        }
    }
}
