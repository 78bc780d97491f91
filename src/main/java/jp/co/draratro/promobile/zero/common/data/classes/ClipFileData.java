package jp.co.draratro.promobile.zero.common.data.classes;

import android.content.Context;

import app.util.FileDates;
import app.util.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * Object class to manage clip file data.
 */
public class ClipFileData implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final Logger2 log = LoggerFactory.getLogger(ClipFileData.class);

    private final String mMovieFilePath;
    private final String mMetaFilePath;
    /**
     * Replaceable through setMeta, but mCreationDate is fixed in the constructor and does not
     * follow a later meta.
     */
    private XDCAMPocketMeta mMeta;
    private String mCreationDate;

    private boolean mSelected;

    /**
     * Clip file name (The getClipName method overlaps)
     *
     * @return Clip file name
     */
    public String getClipName() {
        return getClipName(mMovieFilePath);
    }

    /**
     * Return the clip file name.
     *
     * @param movieFilePath Movie file path
     * @return Clip file name
     */
    private static String getClipName(String movieFilePath) {
        // lastIndexOf returns -1 when there is no separator, so the +1 makes the start 0 in that
        // case.
        int separatorIndex = movieFilePath.lastIndexOf(File.separator) + 1;
        int extensionIndex = movieFilePath.lastIndexOf('.');

        if (separatorIndex < 0) {
            separatorIndex = 0;
        }

        // A dot that sits only before the last separator, as in a dotted folder, is not an
        // extension, so the name runs to the end. Example: "/a/b.c/clip" gives "clip", and
        // "/a/C0001.MP4" gives "C0001".
        if (extensionIndex < separatorIndex) {
            extensionIndex = movieFilePath.length();
        }

        return movieFilePath.substring(separatorIndex, extensionIndex);
    }

    public ClipFileData(String movieFilePath, String metaFilePath, XDCAMPocketMeta meta,
                        boolean selected) {
        mMovieFilePath = movieFilePath;
        mMetaFilePath = metaFilePath;
        mMeta = meta;
        mSelected = selected;

        // The metadata date wins; without metadata the movie file's own creation time is used.
        if (meta != null) {
            mCreationDate = meta.getCreationDate();
        } else {
            File f = new File(movieFilePath);
            mCreationDate = FileDates.formatCreationTime(f);
        }
    }

    /**
     * Two clip image file names are considered equivalent.
     *
     * @param other Object
     * @return true: Equivalence, false: Non-equivalence
     */
    @Override
    public boolean equals(Object other) {
        // Compares base names without extension only, so the same name in different folders counts
        // as equal. Any exception, such as a null path, yields false.
        try {
            if (other instanceof ClipFileData) {
                ClipFileData o = (ClipFileData) other;
                return o.getClipName().equals(getClipName());
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Get clip duration from meta data.
     *
     * @return Clip duration String
     */
    public String getClipDuration() {
        // Requires metadata, because getMeta() is used without a null check.
        String clipDuration = StringUtils.formatDuration(getMeta().getDurationSec());
        return clipDuration;
    }

    /**
     * Get clip width, height and frame rate format
     *
     * @return Clip format
     */
    public String getClipType() {
        String clipType = "";
        if (mMeta != null) {
            // Empty when there is no metadata; otherwise "width x height " followed by the fps
            // text.
            clipType = mMeta.getVideo().getWidth() + " x " + mMeta.getVideo().getHeight() + " "
                    + mMeta.getVideo().getFormatFps();
        }
        return clipType;
    }

    /**
     * Get creation date
     *
     * @return The creation date
     */
    public String getCreationDate() {
        return mCreationDate;
    }

    /**
     * Compute Clip Date Time "YYYY-MM-DD"
     *
     * @return Date only objects as a string
     */
    public String getCreationForBrowser() {
        String result = mCreationDate;
        // Cuts before the last 'T'. A value with no 'T', or one starting with 'T', is returned
        // whole.
        final int separatorIndex = result.lastIndexOf('T');
        if (separatorIndex == -1) {
            return result;
        }
        if (separatorIndex == 0) {
            return result;
        }
        result = result.substring(0, separatorIndex);
        return result;
    }

    /**
     * Compute Clip Date Time "YYYY-MM-DD HH:MM:SS"
     *
     * @return Date and time objects as a string
     */
    public String getCreationForPlayer() {
        // Needs at least 19 characters, date and time to the second, or substring throws. Colons
        // after that point are removed.
        final String full = mCreationDate.substring(0, 19)
                + mCreationDate.substring(19).replace(":", "");

        // re-format the timestamps
        final DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        Date parsed = null;
        try {
            // parse(String) reads only the pattern's fields and ignores any trailing text.
            parsed = isoFormat.parse(full);
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
        if (parsed != null) {
            // reformated
            final String formated =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(parsed);
            log.info("getCreationForPlayer reFormatting result = " + formated);
            return formated;
        }
        // incase of error
        final String result = mCreationDate.substring(0, 19).replace('T', ' ');
        log.info("getCreationForPlayer result = " + result);
        return result;
    }

    /**
     * Get the duration from meta data.
     *
     * @return duration of the clip in microseconds.
     */
    public long getDurationUs() {
        return getMeta().getDurationUs();
    }

    public XDCAMPocketMeta getMeta() {
        return mMeta;
    }

    public String getMetaFilePath() {
        return mMetaFilePath;
    }

    public String getMovieFilePath() {
        return mMovieFilePath;
    }

    /**
     * Get thumbnail load key.
     *
     * @return UmidRef, or movie file path followed by the creation date
     */
    public String getThumbnailCashKey() {
        // The UMID reference is preferred. Otherwise the key is path plus creation date, so a file
        // replaced at the same path with a new date gets a new key.
        if (mMeta != null && mMeta.getUmidRef() != null) {
            return mMeta.getUmidRef();
        } else {
            return mMovieFilePath + getCreationDate();
        }
    }

    @Override
    public int hashCode() {
        // Hash of the clip base name, matching equals, or 0 when the path is null.
        int result = 0;
        if (mMovieFilePath != null) {
            result = getClipName().hashCode();
        }
        return result;
    }

    /**
     * Return whether this clip is selected in the clip browser.
     *
     * @return Selected state
     */
    public boolean isSelected() {
        return mSelected;
    }

    /**
     * Check whether the clip is valid.
     *
     * @param context Context
     * @return true:valid, false:invalid
     */
    public boolean isValid(Context context) {
        File f = new File(mMovieFilePath);
        // Valid only when the movie file exists and the metadata file also passes
        // XDCAMPocketMeta.isValid.
        return f.exists() && XDCAMPocketMeta.isValid(context, mMetaFilePath);
    }

    public void setMeta(XDCAMPocketMeta meta) {
        mMeta = meta;
    }

    /**
     * Set the selected state in the clip browser.
     *
     * @param selected Selected state
     */
    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    @Override
    public String toString() {
        return "ClipFileData(mMovieFilePath=" + this.getMovieFilePath() + ", mMetaFilePath=" +
                this.getMetaFilePath() + ", mMeta=" + this.getMeta() + ", mCreationDate=" +
                this.getCreationDate() + ", mSelected=" + this.isSelected() + ")";
    }
}
