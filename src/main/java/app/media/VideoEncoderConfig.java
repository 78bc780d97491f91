/*
 * Holds video encoder settings, with 1280x720 AVC at 30 fps as defaults. The constructor picks the
 * key-frame interval from the login connect destination and fixes a 6 Mbps constant bitrate.
 * Lombok generates accessors for the m-prefixed fields, except that mKeyFrameInterval has no
 * setter.
 */
package app.media;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import app.login.LoginConfig;

import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;
import lombok.experimental.Accessors;

import logging.Logger2;
import logging.LoggerFactory;

@Data
@Accessors(prefix = "m")
public class VideoEncoderConfig {

    private static final Logger2 logger = LoggerFactory.getLogger(VideoEncoderConfig.class);

    private String mCodecName = MediaFormat.MIMETYPE_VIDEO_AVC;
    private int mWidth = 1280;
    private int mHeight = 720;
    private float mFrameRate = 30.0f;
    @Setter(AccessLevel.NONE)
    private float mKeyFrameInterval;
    /**
     * bps : bit per sec
     */
    private int mBitrate;
    private int mBitrateMode;

    public VideoEncoderConfig() {
        // I-Frame Interval
        final ConnectParam.Destination destinationType = LoginConfig.getConnectDestination();
        // M2_LIVE gets 10; C3_PORTAL, RX_STATION and any other destination get 2. A null
        // destination makes the switch throw NullPointerException.
        switch (destinationType) {
            case C3_PORTAL:
                // fall through
            case RX_STATION:
                mKeyFrameInterval = 2;
                break;
            case M2_LIVE:
                mKeyFrameInterval = 10;
                break;
            default:
                mKeyFrameInterval = 2;
                break;
        }

        mBitrate = 6 * 1000 * 1000;
        // constant bitrate
        mBitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;
    }
    /**
     * Rounds the interval up to an int, so the constructor's values of 2 and 10 come back
     * unchanged.
     */
    public int getKeyFrameIntervalCeil() {
        return (int) Math.ceil(getKeyFrameInterval());
    }
}
