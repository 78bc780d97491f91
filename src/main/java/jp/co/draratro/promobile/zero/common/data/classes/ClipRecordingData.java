package jp.co.draratro.promobile.zero.common.data.classes;

import java.io.Serializable;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * Object class to manage clip recording data.
 */
public final class ClipRecordingData implements Serializable {
    /**
     * Instances serialized under a different value fail to deserialize.
     */
    private static final long   serialVersionUID = 2L;

    private static final Logger2 log = LoggerFactory.getLogger(ClipRecordingData.class);

    /**
     * All fields are final, so an instance never changes after construction.
     */
    private final String mMovieFilePath;

    private final int mWidth;
    private final int mHeight;

    private final boolean mIsLocationAvailable;
    /**
     * Stored as given whatever mIsLocationAvailable says, and compared in equals either way.
     */
    private final double mLatitude;
    private final double mLongitude;

    private final float mFrameRate;

    /**
     * Constructor
     *
     * @param filePath                   Recording movie file path
     * @param width                      Recording clip width
     * @param height                     Recording clip height
     * @param isLocationAvailable        Latitude and longitude information is available
     * @param latitude                   Latitude information
     * @param longitude                  Longitude information
     * @param frameRate                  Frame rate
     */
    public ClipRecordingData(String filePath, int width, int height,
                             boolean isLocationAvailable, double latitude, double longitude,
                             float frameRate) {

        mMovieFilePath = filePath;
        mWidth = width;
        mHeight = height;
        mIsLocationAvailable = isLocationAvailable;
        mLatitude = latitude;
        mLongitude = longitude;
        mFrameRate = frameRate;
    }

    /**
     * Two recording data are considered equivalent when all their values match.
     *
     * @param other Object
     * @return true: Equivalence, false: Non-equivalence
     */
    @Override
    public boolean equals(Object other) {
        boolean result = false;
        try {
            if (other instanceof ClipRecordingData) {
                ClipRecordingData o = (ClipRecordingData) other;
                // Doubles and the float are compared with ==, so NaN never matches and 0.0 matches
                // -0.0. A null path on the other object throws inside the try, is logged, and
                // gives false.
                result = (o.getMovieFilePath().equals(getMovieFilePath()) &&
                        o.getWidth() == getWidth() &&
                        o.getHeight() == getHeight() &&
                        o.isLocationAvailable() == isLocationAvailable() &&
                        o.getLatitude() == getLatitude() &&
                        o.getLongitude() == getLongitude() &&
                        o.getFrameRate() == getFrameRate());
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Get frame rate.
     *
     * @return Frame rate
     */
    public float getFrameRate() {
        return mFrameRate;
    }

    /**
     * Get clip height.
     *
     * @return Clip height
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Get latitude information.
     *
     * @return Latitude information
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Get longitude information.
     *
     * @return Longitude information
     */
    public double getLongitude() {
        return mLongitude;
    }

    public String getMovieFilePath() {
        return mMovieFilePath;
    }

    /**
     * Get clip width.
     *
     * @return Clip width
     */
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int hashCode() {
        // Uses the path only. Equal objects share a path, so this agrees with equals; 0 when the
        // path is null.
        int result = 0;
        if (mMovieFilePath != null) {
            result = mMovieFilePath.hashCode();
        }
        return result;
    }

    /**
     * Check whether there is location information.
     *
     * @return There is location information
     */
    public boolean isLocationAvailable() {
        return mIsLocationAvailable;
    }

    @Override
    public String toString() {
        return "ClipRecordingData(mMovieFilePath=" + this.getMovieFilePath() + ", mWidth=" +
                this.getWidth() + ", mHeight=" + this.getHeight() + ", mIsLocationAvailable=" +
                this.isLocationAvailable() + ", mLatitude=" + this.getLatitude() +
                ", mLongitude=" + this.getLongitude() + ", mFrameRate=" + this.getFrameRate() + ")";
    }
}
