/*
 * Parses an event-detail JSON response into an EventDetail holding the ccm address, status, raw
 * input list, event id and name, per-device video formats and input ids for mobile inputs, and the
 * WebRTC and switcher endpoint URLs. convertJsonToObjects is the entry point: it walks the nested
 * objects through JsonUtils and feeds the results to the constructor. getInputIdFromDeviceId reads
 * the input-id map it builds. A value from the video format map can be passed to
 * getResolutionFromVideoFormat to get its width and height.
 */
package jp.co.draratro.promobile.zero.common.data.classes;

import android.util.Size;

import app.net.JsonUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class EventDetail implements Serializable {
    private static final String CCM_KEY = "ccm";
    private static final String ADDRESS_KEY = "address";
    private static final String BODY_KEY = "body";
    private static final String STATUS_KEY = "status";
    private static final String STREAM_INFO_KEY = "stream_info";
    private static final String INPUT_KEY = "input";
    private static final String EVENT_ID_KEY = "event_id";
    private static final String EVENT_NAME_KEY = "event_name";
    private static final String DEVICE_ID_KEY = "device_id";
    private static final String VIDEO_FORMAT_KEY = "video_format";
    private static final String ENDPOINTS_KEY = "endpoints";
    private static final String ENDPOINTS_NAME_KEY = "name";
    private static final String ENDPOINTS_URL_KEY = "url";
    private static final String WEBRTC_ENDPOINTS_NAME = "webrtc_be";
    private static final String SWITCHER_ENDPOINTS_NAME = "switcher";
    private static final String INPUT_ID_KEY = "id";
    private static final String STREAMING_TYPE_KEY = "streaming_type";
    private static final String MOBILE_STREAMING_TYPE = "SAV_TX_MOB";
    /**
     * Captures six slash-separated parts, and groups 2 and 3 are the digit runs on either side of
     * the x, read as width and height, so "a/1920x1080/b/c/d" yields 1920 and 1080.
     */
    private static final Pattern VIDEO_FORMAT_REGEX_PATTERN = Pattern.compile("(.+)\\/(\\d+)x(\\d+)\\/(.+)\\/(.+)\\/(.+)");
    public static final String RUNNING_STATUS = "Running";
    public static final String STOPPED_STATUS = "Stopped";
    public static final String FAILED_STATUS = "Failed";

    /**
     * CCMアドレス
     */
    @Getter @Setter private String ccmAddress;

    /**
     * ステータス
     */
    @Getter @Setter private String status;

    /**
     * input
     */
    @Getter @Setter private String input;

    /**
     * Id of the Event
     */
    @Getter @Setter private String id;

    /**
     * Name of the Event
     */
    @Getter @Setter private String name;

    /**
     * Video format of the Event
     *  Key = Device ID
     *  Value = Video Format
     */
    @Getter @Setter private Map<String, String> inputDeviceIdVideoFormatMap;

    /**
     * WebRTCのURL
     */
    @Getter @Setter private String webrtcUrl;

    /**
     * Switcherのアドレス
     */
    @Getter @Setter private String switcherUrl;

    /**
     * Input ID of every Input Device IDs.
     *  Key = Device ID.
     *  Value = Input ID.
     */
    @Getter @Setter private Map<String, String> inputDeviceIdInputIdMap;

    /**
     * Stores the given references as they are; convertJsonToObjects passes newly built maps, and
     * id, name, webrtcUrl and switcherUrl may be null.
     */
    public EventDetail(String ccmAddress, String status, String input, String id, String name, Map<String, String> inputDeviceIdVideoFormatMap, String webrtcUrl, String switcherUrl, Map<String, String> inputDeviceIdInputIdMap) {
        this.ccmAddress = ccmAddress;
        this.status = status;
        this.input = input;
        this.id = id;
        this.name = name;
        this.inputDeviceIdVideoFormatMap = inputDeviceIdVideoFormatMap;
        this.webrtcUrl = webrtcUrl;
        this.switcherUrl = switcherUrl;
        this.inputDeviceIdInputIdMap = inputDeviceIdInputIdMap;
    }

    /**
     * JSONデータをオブジェクトへ変換
     *
     * @param jsonStr JSONデータ
     * @return イベント詳細情報
     */
    public static EventDetail convertJsonToObjects(String jsonStr) {
        // Each required level is looked up in turn: body, ccm.address, status, stream_info.input.
        // A null at any level makes the whole parse return null rather than a partly filled
        // object.
        String bodyStr = JsonUtils.getJsonString(jsonStr, BODY_KEY);
        if (bodyStr == null) {
            return null;
        }
        String ccmStr = JsonUtils.getJsonString(bodyStr, CCM_KEY);
        if (ccmStr == null) {
            return null;
        }
        String addressStr = JsonUtils.getJsonString(ccmStr, ADDRESS_KEY);
        if (addressStr == null) {
            return null;
        }
        String statusStr = JsonUtils.getJsonString(bodyStr, STATUS_KEY);
        if (statusStr == null) {
            return null;
        }
        String streamInfoStr = JsonUtils.getJsonString(bodyStr, STREAM_INFO_KEY);
        if (streamInfoStr == null) {
            return null;
        }
        String inputStr = JsonUtils.getJsonString(streamInfoStr, INPUT_KEY);
        if (inputStr == null) {
            return null;
        }
        // Event id and name are optional and not checked, so they may reach the constructor as
        // null.
        String idStr = JsonUtils.getJsonString(bodyStr, EVENT_ID_KEY);
        String nameStr = JsonUtils.getJsonString(bodyStr, EVENT_NAME_KEY);

        Map<String, String> inputDeviceIdVideoFormatMap = new HashMap<>();
        Map<String, String> inputDeviceIdInputIdMap = new HashMap<>();
        // inputStr is kept whole as the input field and is also split into its array elements
        // here.
        List<String> inputs = JsonUtils.parseStringArray(inputStr);

        for (String input : inputs) {
            String streamingTypeStr = JsonUtils.getJsonString(input, STREAMING_TYPE_KEY);
            // Only inputs whose streaming_type is SAV_TX_MOB are mapped; inputs of any other type
            // are skipped entirely.
            if (MOBILE_STREAMING_TYPE.equals(streamingTypeStr)) {
                String deviceIdStr = JsonUtils.getJsonString(input, DEVICE_ID_KEY);
                // A device id must be non-empty to become a key. Its video format is stored even
                // when absent, as a null value, and a repeated device id overwrites the earlier
                // format.
                if (deviceIdStr != null && !deviceIdStr.isEmpty()) {
                    String videoFormatStr = JsonUtils.getJsonString(input, VIDEO_FORMAT_KEY);
                    inputDeviceIdVideoFormatMap.put(deviceIdStr, videoFormatStr);
                    String streamInputIdStr = JsonUtils.getJsonString(input, INPUT_ID_KEY);
                    // The input-id entry is added only when non-empty, so a device can appear in
                    // the format map but be missing from the input-id map.
                    if (streamInputIdStr != null && !streamInputIdStr.isEmpty()) {
                        inputDeviceIdInputIdMap.put(deviceIdStr, streamInputIdStr);
                    }
                }
            }
        }

        String endpointsStr = JsonUtils.getJsonString(bodyStr, ENDPOINTS_KEY);
        String webrtcUrl = null;
        String switcherUrl = null;

        // Endpoints are optional; without them both URLs stay null.
        if (endpointsStr != null) {
            List<String> endpoints = JsonUtils.parseStringArray(endpointsStr);
            for (String endpoint : endpoints) {
                String nameEndpointsStr = JsonUtils.getJsonString(endpoint, ENDPOINTS_NAME_KEY);
                String urlEndpointsStr = JsonUtils.getJsonString(endpoint, ENDPOINTS_URL_KEY);
                // A matching name overwrites any earlier URL, but once both URLs are non-null the
                // loop stops, so later duplicates are ignored. A matched entry with no url leaves
                // that URL null and the search goes on.
                if (WEBRTC_ENDPOINTS_NAME.equals(nameEndpointsStr)) {
                    webrtcUrl = urlEndpointsStr;
                } else if (SWITCHER_ENDPOINTS_NAME.equals(nameEndpointsStr)) {
                    switcherUrl = urlEndpointsStr;
                }
                if (webrtcUrl != null && switcherUrl != null) {
                    break;
                }
            }
        }
        return new EventDetail(addressStr, statusStr, inputStr, idStr, nameStr, inputDeviceIdVideoFormatMap, webrtcUrl, switcherUrl, inputDeviceIdInputIdMap);
    }

    /**
     * Returns the input id for a device as an int, or -1 when the map is null, the device has no
     * entry, or the stored text is not an integer; for example a stored "3" gives 3 and "abc"
     * gives -1.
     */
    public int getInputIdFromDeviceId(String deviceId) {
        if (inputDeviceIdInputIdMap!= null) {
            String stringInputId = inputDeviceIdInputIdMap.get(deviceId);
            if (stringInputId != null) {
                try {
                    return Integer.parseInt(stringInputId);
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Returns the width and height parsed from a video format string, or null when the whole
     * string does not fit the six-part pattern, since matches() requires a full match.
     */
    public static Size getResolutionFromVideoFormat(String videoFormat) {
        Matcher matcher = VIDEO_FORMAT_REGEX_PATTERN.matcher(videoFormat);
        Size resolutionSize = null;
        if (matcher.matches()) {
            int width = Integer.parseInt(matcher.group(2));
            int height = Integer.parseInt(matcher.group(3));
            resolutionSize = new Size(width, height);
        }
        return resolutionSize;
    }
}
