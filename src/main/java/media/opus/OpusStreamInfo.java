/*
 * Holds fixed Opus stream parameters (start time, channel count, sample rate, frame size, bitrate,
 * volume) and up to three names read by position, returning an empty string for any position the
 * constructor was not given.
 */
package media.opus;

public class OpusStreamInfo {
    private static final logging.Logger2 LOG = logging.LoggerFactory.getLogger(OpusStreamInfo.class);

    private final long startTime;
    private final int channelCount;
    private final int sampleRate;
    private final int frameSize;
    private final int bitrate;
    private final float volume;
    private final String[] names;

    public OpusStreamInfo(long startTime,
                          int channelCount,
                          int sampleRate,
                          int frameSize,
                          int bitrate,
                          float volume,
                          final String... names) {
        this.startTime = startTime;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.frameSize = frameSize;
        this.bitrate = bitrate;
        this.volume = volume;
        // The names are copied into a new array, so later changes to the caller's array do not
        // reach this object; passing a null array instead of varargs throws NullPointerException
        // here.
        this.names = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            this.names[i] = names[i];
        }
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public String getSecondName() {
        // With two names given, getSecondName returns the second and getThirdName returns the
        // empty string; a null element is returned as null.
        if (1 < this.names.length) {
            return this.names[1];
        } else {
            return "";
        }
    }

    public String getFirstName() {
        if (0 < this.names.length) {
            return this.names[0];
        } else {
            return "";
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public String getThirdName() {
        if (2 < this.names.length) {
            return this.names[2];
        } else {
            return "";
        }
    }

    public float getVolume() {
        return volume;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getChannelCount() {
        return channelCount;
    }
}
