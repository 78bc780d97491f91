/*
 * Provides shared plumbing for MediaCodec-based encoders. Static helpers look up an encoder by
 * MIME type among all installed codecs, and instance helpers wrap the single MediaCodec held in
 * mediaCodec. Subclasses must call createEncoder before configure, createInputSurface,
 * getOutputBuffer or setParameters, because each of those dereferences mediaCodec. processOutput
 * is the abstract hook for handling one output buffer. getSurface, usesSurfaceInput, onStart and
 * onStop are overridable defaults.
 */
package app.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;

import logging.Logger2;
import logging.LoggerFactory;

public abstract class BaseEncoder {

    private static final Logger2 logger = LoggerFactory.getLogger(BaseEncoder.class);

    protected Thread encoderThread;
    protected MediaCodec mediaCodec;
    protected boolean started;

    protected static MediaCodecInfo getCodecInfo(String codecName) {
        return findEncoderInfo(codecName);
    }

    /**
     * Returns the first encoder, in MediaCodecList order, whose supported types contain codecName
     * (ignoring case). Decoders are skipped, and null comes back if nothing matches.
     */
    private static MediaCodecInfo findEncoderInfo(String codecName) {
        logger.info("getCodecInfo:" + codecName);
        for (MediaCodecInfo mediaCodecInfo : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (mediaCodecInfo.isEncoder()) {
                for (String supportedType : mediaCodecInfo.getSupportedTypes()) {
                    if (supportedType.equalsIgnoreCase(codecName)) {
                        return mediaCodecInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns COLOR_FormatSurface if the capabilities for type str list it, otherwise 0. Any
     * exception is logged and also yields 0, including the NullPointerException from a null
     * mediaCodecInfo.
     */
    private static int findSurfaceColorFormat(MediaCodecInfo mediaCodecInfo, String str) {
        int colorFormat = 0;
        try {
            for (int candidate : mediaCodecInfo.getCapabilitiesForType(str).colorFormats) {
                // surface input color format
                if (candidate == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                    return candidate;
                }
            }
            return colorFormat;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return colorFormat;
    }

    protected static MediaCodecInfo getSupportedEncoderInfo(String mime) {
        MediaCodecInfo encoderInfo = findEncoderInfo(mime);
        // A failed lookup reaches this point as 0 through the catch above, so only an encoder that
        // accepts surface input is returned.
        if (findSurfaceColorFormat(encoderInfo, mime) <= 0) {
            return null;
        }
        return encoderInfo;
    }

    /**
     * createEncoder must run first, because mediaCodec stays null until then. A codec that refuses
     * the format is released before the exception reaches the caller.
     */
    protected final void configure(MediaFormat format, int flags) {
        try {
            mediaCodec.configure(format, null, null, flags);
        } catch (RuntimeException e) {
            mediaCodec.release();
            mediaCodec = null;
            throw e;
        }
    }

    /**
     * Replaces mediaCodec with a new encoder for mime. MediaCodec throws IOException when it
     * cannot create one.
     */
    protected final void createEncoder(String mime) throws IOException {
        mediaCodec = MediaCodec.createEncoderByType(mime);
    }

    protected abstract Serializable processOutput(int i, MediaCodec.BufferInfo bufferInfo, Serializable serializable) throws EncoderException;

    protected final Surface createInputSurface() {
        return mediaCodec.createInputSurface();
    }

    protected final ByteBuffer getOutputBuffer(int index) {
        return mediaCodec.getOutputBuffer(index);
    }

    /**
     * Returns null by default, consistent with usesSurfaceInput returning false.
     */
    protected Surface getSurface() {
        return null;
    }

    protected String getName() {
        return getClass().getSimpleName();
    }

    protected boolean usesSurfaceInput() {
        return false;
    }

    protected void onStart() {
    }

    protected void onStop() {
    }

    protected final void setParameters(Bundle params) {
        mediaCodec.setParameters(params);
    }

    /**
     * Checked exception that processOutput may throw; it carries only a message.
     */
    public static class EncoderException extends Exception {
        public EncoderException(String message) {
            super(message);
        }

    }
}
