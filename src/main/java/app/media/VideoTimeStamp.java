/*
 * Turns incoming frame timestamps into evenly spaced presentation times at a fixed frame rate.
 * getTimeStampData maps the texture or system timestamp, measured from the first one seen, onto a
 * frame index. It drops calls that repeat a texture timestamp or land in the frame already
 * emitted. For the rest it returns the system start time plus the index times the frame duration.
 * State carries across calls, so one instance serves one stream.
 */
package app.media;

import lombok.Data;
import lombok.experimental.Accessors;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * 動画エンコード用タイムスタンプ取得クラス
 */
public class VideoTimeStamp {
    private static final Logger2 logger = LoggerFactory.getLogger(VideoTimeStamp.class);

    private long texStartTs;
    private long sysStartTs;
    private long frameCount;
    private long prevFrameCount;

    private long lastTexTs;
    private long lastSysTs;
    /**
     * Nanoseconds per frame; at 30 fps this is about 33333333.3.
     */
    private final double frameDuration;
    private boolean useTextureTs;

    public VideoTimeStamp(double frameRate, boolean useTextureTs) {
        frameDuration = 1000000000.0 / frameRate; // convert to nanoseconds.
        texStartTs = -1;
        sysStartTs = -1;
        frameCount = -1;
        prevFrameCount = -1;
        lastTexTs = -1;
        lastSysTs = -1;
        this.useTextureTs = useTextureTs;
        logger.info("TimeStamp Use[{}]", this.useTextureTs ? "TextureTs" : "SystemTs");
    }

    /**
     * Example at 30 fps using texture timestamps. The first call has delta 0, and 0 equals
     * frameCount + 1 (-1 + 1), so frame 0 is emitted at sysStartTs. A later delta of 100000000 ns
     * rounds to 3, which is not 0 + 1, so frameCount becomes 2 and a skip of 2 is logged. A
     * following count of 3 is then consecutive.
     */
    public VideoTimeStampData getTimeStampData(long texTs, long sysTs) {
        long currentFrameCount;
        if (texStartTs == -1) {
            texStartTs = texTs;
        }
        if (sysStartTs == -1) {
            sysStartTs = sysTs;
        }
        // Runs before the last timestamps and counters are updated, so a repeated texture
        // timestamp leaves them untouched.
        if (lastTexTs == texTs) {
            logger.debug("texTs same " + texTs);
            return new VideoTimeStampData();
        }

        this.lastTexTs = texTs;
        this.lastSysTs = sysTs;
        if (useTextureTs)
            currentFrameCount = Math.round((texTs - texStartTs) / frameDuration);
        else
            currentFrameCount = Math.round((sysTs - sysStartTs) / frameDuration);
        if (currentFrameCount == frameCount) {
            logger.debug("sysTs same frame sysTs " + (useTextureTs ? texTs : sysTs) + " frameCount " + currentFrameCount);
            return new VideoTimeStampData();
        }
        if (currentFrameCount == frameCount + 1) {
            frameCount = currentFrameCount;
        } else {
            // A jump of more than one frame, or a step backwards, emits the index just below the
            // computed one. The next call that lands one frame later is then accepted as
            // consecutive.
            frameCount = currentFrameCount - 1;
        }
        if (frameCount != prevFrameCount + 1) {
            logger.warn("##### TimeStampData ##### Frame Skipped.[{}][Prev({})->Cur({})]",  (frameCount - prevFrameCount), prevFrameCount, frameCount);
        }

        prevFrameCount = frameCount;
        return new VideoTimeStampData(true, sysStartTs, frameCount, sysStartTs + Math.round(frameCount * frameDuration));
    }

    @Data
    @Accessors(prefix = "m")
    public final static class VideoTimeStampData {

        private final boolean mValid;

        private final long mStartTimeStamp;

        private final long mFrameCount;

        private final long mTimeStamp;

        public VideoTimeStampData(boolean valid, long startTimeStamp, long frameCount, long timeStamp) {
            this.mValid = valid;
            this.mStartTimeStamp = startTimeStamp;
            this.mFrameCount = frameCount;
            this.mTimeStamp = timeStamp;
        }

        /**
         * Marks a frame to skip; every numeric field is -1.
         */
        public VideoTimeStampData() {
            mValid = false;
            mStartTimeStamp = -1;
            mFrameCount = -1;
            mTimeStamp = -1;
        }
    }
}
