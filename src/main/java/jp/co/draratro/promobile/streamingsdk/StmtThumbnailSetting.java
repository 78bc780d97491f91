/*
 * Describes thumbnail generation as width, height, quality and interval, stored as long but read
 * back through int getters for the first three. The class-level Lombok @Setter creates setters for
 * the four instance fields only, not for the static defaults. equals, hashCode and toString are
 * written by hand over the same four values, so equal objects hash alike.
 */
package jp.co.draratro.promobile.streamingsdk;

import lombok.Setter;

@Setter
public class StmtThumbnailSetting {
    private static final long DEFAULT_QUALITY = 20;
    private static final long DEFAULT_INTERVAL = 1000;

    private long width;
    private long height;
    private long quality;
    private long intervalMilliseconds;

    /**
     * Width, height and interval stay at zero here, so isValid is false until all three are set to
     * positive values.
     */
    public StmtThumbnailSetting() {
        setWidth(0);
        setHeight(0);
        setQuality(DEFAULT_QUALITY);
        setIntervalMilliseconds(0);
    }

    public StmtThumbnailSetting(long width, long height, long intervalMilliseconds) {
        setWidth(width);
        setHeight(height);
        setQuality(DEFAULT_QUALITY);
        // An interval of zero or less is replaced by DEFAULT_INTERVAL, so new
        // StmtThumbnailSetting(320, 240, 0) stores 1000.
        setIntervalMilliseconds(intervalMilliseconds > 0 ? intervalMilliseconds : DEFAULT_INTERVAL);
    }

    /**
     * The copy reads through the int getters, so width, height and quality arrive as their
     * int-cast values.
     */
    public StmtThumbnailSetting(StmtThumbnailSetting setting) {
        setWidth(setting.getWidth());
        setHeight(setting.getHeight());
        setQuality(setting.getQuality());
        setIntervalMilliseconds(setting.getIntervalMilliseconds());
    }

    /**
     * Returns the stored long cast to int, which keeps only its low 32 bits.
     */
    public int getWidth() {
        return (int) width;
    }

    public int getHeight() {
        return (int) height;
    }

    public int getQuality() {
        return (int) quality;
    }

    public long getIntervalMilliseconds() {
        return intervalMilliseconds;
    }

    /**
     * Returns the same field as getIntervalMilliseconds.
     */
    public long getInterval() {
        return intervalMilliseconds;
    }

    public boolean isValid() {
        return (getWidth() > 0) && (getHeight() > 0) && (getIntervalMilliseconds() > 0);
    }

    protected boolean canEqual(Object other) {
        return other instanceof StmtThumbnailSetting;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof StmtThumbnailSetting)) {
            return false;
        }
        StmtThumbnailSetting other = (StmtThumbnailSetting) o;
        // Asking the other object's canEqual lets a subclass that overrides it refuse equality
        // with this type, which keeps equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        if (getWidth() != other.getWidth()) {
            return false;
        }
        if (getHeight() != other.getHeight()) {
            return false;
        }
        if (getQuality() != other.getQuality()) {
            return false;
        }
        return getIntervalMilliseconds() == other.getIntervalMilliseconds();
    }

    @Override
    public int hashCode() {
        // Folds each field in with the multiplier 59, and the long interval is folded by XORing
        // its high and low halves. With width 0, height 0 and quality 20 the result is
        // ((0+59)*59+0)*59+20 = 205399, and an interval of 1000 then gives 205399*59+1000 =
        // 12119541.
        int result = ((getWidth() + 59) * 59 + getHeight()) * 59 + getQuality();
        long interval = getIntervalMilliseconds();
        return result * 59 + (int) (interval ^ interval >>> 32);
    }

    @Override
    public String toString() {
        return "StmtThumbnailSetting(mWidth=" + getWidth() + ", mHeight=" + getHeight() + ", mQuality=" + getQuality()
                + ", mIntervalMilliseconds=" + getIntervalMilliseconds() + ")";
    }
}
