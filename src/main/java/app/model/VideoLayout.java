/*
 * Describes a video canvas size and where each video source sits on it, parsed from a JSON layout
 * message. parseLayout reads the canvas size and one position per source into a map keyed by
 * VideoSource. getPositionRect turns a stored position into an Android Rect. The VideoSource enum
 * maps the JSON source strings to constants.
 */
package app.model;

import android.graphics.Rect;

import app.net.JsonUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class VideoLayout implements Serializable {

    private long width;
    private long height;
    private Map<VideoSource, Position> sourcePositionMap;

    /**
     * Parses a layout message whose "body" holds "width", "height" and a "layout" array of
     * entries with a "source" and a "position" ("x", "y", "width", "height").
     * Returns null if any of these fields is missing.
     */
    public static VideoLayout parseLayout(String payload) {
        String body = JsonUtils.getJsonString(payload, "body");
        if (body == null) {
            return null;
        }

        String width = JsonUtils.getJsonString(body, "width");
        if (width == null) {
            return null;
        }

        String height = JsonUtils.getJsonString(body, "height");
        if (height == null) {
            return null;
        }

        String layout = JsonUtils.getJsonString(body, "layout");
        if (layout == null) {
            return null;
        }

        Map<VideoSource, Position> sourcePositionMap = new HashMap<>();
        // Any entry missing one of its fields discards the whole layout, not just that entry; a
        // non-numeric coordinate or size throws NumberFormatException out of this method.
        for (String config : JsonUtils.parseStringArray(layout)) {
            String source = JsonUtils.getJsonString(config, "source");
            if (source == null) {
                return null;
            }

            String position = JsonUtils.getJsonString(config, "position");
            if (position == null) {
                return null;
            }

            String x = JsonUtils.getJsonString(position, "x");
            if (x == null) {
                return null;
            }

            String y = JsonUtils.getJsonString(position, "y");
            if (y == null) {
                return null;
            }

            String positionWidth = JsonUtils.getJsonString(position, "width");
            if (positionWidth == null) {
                return null;
            }

            String positionHeight = JsonUtils.getJsonString(position, "height");
            if (positionHeight == null) {
                return null;
            }

            // An unrecognized source string maps to a null key, and a repeated source replaces the
            // earlier entry's position.
            sourcePositionMap.put(VideoSource.fromValue(source),
                    new Position(Long.parseLong(x), Long.parseLong(y),
                            Integer.parseInt(positionWidth), Integer.parseInt(positionHeight)));
        }

        // Canvas width and height are only parsed as numbers after every entry has succeeded.
        return new VideoLayout(Long.parseLong(width), Long.parseLong(height), sourcePositionMap);
    }

    public VideoLayout(long width, long height, Map<VideoSource, Position> sourcePositionMap) {
        this.width = width;
        this.height = height;
        this.sourcePositionMap = sourcePositionMap;
    }

    /**
     * Converts the position to edges: right = x + width, bottom = y + height; e.g. x 10, y 20,
     * width 100, height 50 gives Rect(10, 20, 110, 70). Returns null when no map is set or the
     * source has no position.
     */
    public Rect getPositionRect(VideoSource videoSource) {
        if (sourcePositionMap != null) {
            Position position = sourcePositionMap.get(videoSource);
            if (position != null) {
                // Sums are computed in long, then narrowed to int, so values beyond the int range
                // wrap.
                return new Rect((int) position.mX,
                        (int) position.mY,
                        (int) (position.mX +
                                position.mWidth),
                        (int) (position.mY +
                                position.mHeight));
            }
        }
        return null;
    }

    public enum VideoSource {
        PROGRAM("program"),
        PREVIEW("preview"),
        CAM1("cam1"),
        CAM2("cam2"),
        CAM3("cam3"),
        CAM4("cam4"),
        CAM5("cam5"),
        CAM6("cam6"),
        VTR1("vtr1"),
        VTR2("vtr2"),
        GRAPHICS("graphics");

        private final String value;

        VideoSource(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Linear, case-sensitive match on the JSON value, e.g. "cam1" gives CAM1 but "CAM1" gives
         * null.
         */
        public static VideoSource fromValue(String value) {
            for (VideoSource videoSource : values()) {
                if (videoSource.getValue().equals(value)) {
                    return videoSource;
                }
            }
            return null;
        }
    }

    /**
     * Immutable position of one source: origin as long and size as int, matching how parseLayout
     * parses them.
     */
    @Data
    private static final class Position implements Serializable {

        private final long mX;
        private final long mY;
        private final int mWidth;
        private final int mHeight;

        public Position(long x, long y, int width, int height) {
            this.mX = x;
            this.mY = y;
            this.mWidth = width;
            this.mHeight = height;
        }
    }
}
