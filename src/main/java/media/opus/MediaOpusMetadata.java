/*
 * Holds one metadata record for the Opus sender: a timestamp, a frame count, a GPS flag and, when
 * that flag is set, latitude, longitude and a time value. Instances are mutable and filled through
 * setters, and the copy constructor duplicates them field by field. Equality and hashing cover all
 * six fields, so two records are equal only when every field matches.
 */
package media.opus;

import java.io.Serializable;

public class MediaOpusMetadata implements Serializable {
    private static final logging.Logger2 LOG = logging.LoggerFactory.getLogger(MediaOpusMetadata.class);
    private long mTimeStamp;
    private int mFrameCount;
    private boolean mAvailableGPS;
    private double mLatitude;
    private double mLongitude;
    private double mTimeFrom1970;

    /**
     * A fresh record has timestamp and frame count 0, the GPS flag off, and -1 in latitude,
     * longitude and the time value.
     */
    public MediaOpusMetadata() {
        mTimeStamp = 0;
        mFrameCount = 0;
        mAvailableGPS = false;
        mLatitude = -1;
        mLongitude = -1;
        mTimeFrom1970 = -1;
    }

    /**
     * Copies every field from the given record; a null argument throws NullPointerException on the
     * first field read.
     */
    public MediaOpusMetadata(MediaOpusMetadata metadata) {
        mTimeStamp = metadata.mTimeStamp;
        mFrameCount = metadata.mFrameCount;
        mAvailableGPS = metadata.mAvailableGPS;
        mLatitude = metadata.mLatitude;
        mLongitude = metadata.mLongitude;
        mTimeFrom1970 = metadata.mTimeFrom1970;
    }

    /**
     * Called by equals on the other object, so a subclass that overrides this to accept only its
     * own type keeps equals symmetric with this base class.
     */
    protected boolean canEqual(Object other) {
        return other instanceof MediaOpusMetadata;
    }

    public int getFrameCount() {
        return mFrameCount;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getTimeFrom1970() {
        return mTimeFrom1970;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof MediaOpusMetadata)) return false;
        MediaOpusMetadata other = (MediaOpusMetadata) o;
        // Both sides must accept each other; instanceof alone would let a base record equal a
        // subclass instance that refuses it.
        if (!other.canEqual(this)) return false;
        if (this.getTimeStamp() != other.getTimeStamp()) return false;
        if (this.getFrameCount() != other.getFrameCount()) return false;
        if (this.isAvailableGps() != other.isAvailableGps()) return false;
        // Double.compare is used instead of != so that NaN equals NaN and 0.0 differs from -0.0,
        // which matches the bit-based hash below.
        if (Double.compare(this.getLatitude(), other.getLatitude()) != 0) return false;
        if (Double.compare(this.getLongitude(), other.getLongitude()) != 0) return false;
        if (Double.compare(this.getTimeFrom1970(), other.getTimeFrom1970()) != 0) return false;
        return true;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public boolean isAvailableGps() {
        return mAvailableGPS;
    }

    public void setAvailableGps(boolean availableGps) {
        mAvailableGPS = availableGps;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $TimeStamp = this.getTimeStamp();
        // Each long is folded to an int by XOR of its high and low 32 bits; the doubles go through
        // doubleToLongBits first, so the default -1.0, whose low word is zero, folds to
        // 0xBFF00000.
        result = result * PRIME + (int) ($TimeStamp >>> 32 ^ $TimeStamp);
        result = result * PRIME + this.getFrameCount();
        // The flag adds 79 when set and 97 when clear, so toggling it alone changes the hash.
        result = result * PRIME + (this.isAvailableGps() ? 79 : 97);
        final long $Latitude = Double.doubleToLongBits(this.getLatitude());
        result = result * PRIME + (int) ($Latitude >>> 32 ^ $Latitude);
        final long $Longitude = Double.doubleToLongBits(this.getLongitude());
        result = result * PRIME + (int) ($Longitude >>> 32 ^ $Longitude);
        final long $TimeFrom1970 = Double.doubleToLongBits(this.getTimeFrom1970());
        result = result * PRIME + (int) ($TimeFrom1970 >>> 32 ^ $TimeFrom1970);
        return result;
    }

    public void setFrameCount(int frameCount) {
        mFrameCount = frameCount;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public void setTimeFrom1970(double timeFrom1970) {
        mTimeFrom1970 = timeFrom1970;
    }

    public void setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }

    @Override
    public String toString() {
        return "MediaOpusMetadata(mTimeStamp=" + this.getTimeStamp() + ", mFrameCount=" + this.getFrameCount() + ", mAvailableGPS=" + this.isAvailableGps() + ", mLatitude=" + this.getLatitude() + ", mLongitude=" + this.getLongitude() + ", mTimeFrom1970=" + this.getTimeFrom1970() + ")";
    }


}
