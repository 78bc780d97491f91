/*
 * Holds app-wide settings in one instance that init fills in three layers. Values are first set in
 * code, then read from an asset config.json, then from a config.json in the external files
 * directory, and each later layer overrides only the keys it supplies. Nested JSON keys are read
 * through typed helpers that return the caller's current value on any failure, so a missing or
 * malformed key leaves the earlier layer's value in place. Encoder settings sit in a four-level
 * map built once with empty slots and then filled per layer, each new entry inheriting absent
 * values from the entry it replaces.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import device.info.DeviceInfo;

import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam.Destination;
import jp.co.draratro.promobile.zero.common.data.classes.LoginMode;
import jp.co.draratro.promobile.zero.common.data.classes.LoginSettingData;

import org.json.JSONObject;

/**
 * The constructor is private, so INSTANCE is the only object of this class. Every field below
 * stays at its Java default (null, false or 0) until init runs, and the encoder map stays null
 * until then as well.
 */
public final class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();

    /**
     * Set only by init. getBaseDirectory dereferences it, so any path getter called before init
     * throws a NullPointerException instead of returning a path.
     */
    private Context context = null;
    /**
     * These three login records (main, Rx and M2L) are first created in loadDefaults and then
     * replaced in init with records built from the asset file. The external file never changes
     * them.
     */
    private LoginSettingData initialLoginSettingData;
    private LoginSettingData initialLoginSettingDataRx;
    private LoginSettingData initialLoginSettingDataM2L;
    private boolean constantIdEnable;
    private boolean displayFramerate;
    private boolean displayTargetrate;
    private boolean displayRtt;
    private boolean sslVerify;
    private String caCertFilename;
    private boolean opusMtuCheckEnable;
    private int opusMinimumMtu;
    /**
     * The nesting runs from destination to the boolean that fillDestinations passes as
     * isSubEncoder, then to the boolean that fillCodecTypes passes as isHevc, then to the frame
     * width. Only C3_PORTAL and M2_LIVE get top-level entries, and getEncoderConfig serves
     * RX_STATION from the C3_PORTAL entry.
     */
    private Map<Destination, Map<Boolean, Map<Boolean, Map<Integer, EncoderConfig>>>> encoderConfigMap;
    private ArrayList<Integer> qpTables;
    private boolean displayLogButton;
    private boolean logcatAppend;

    /**
     * Besides holding the level string, this value gates loadExternalConfig. The external file may
     * change the Log and Event settings only when this is not exactly "error" after the asset
     * layer has been applied.
     */
    private String logLevel;
    private String logMode;
    private String eventManagerApiUrl;
    private String eventManagerApiRedirectUri;
    private boolean editableEventManagerApiUrl;
    private String imagingEdgeMembershipUnregisterUrl;

    private AppConfig() {
    }

    // Overrides from config.json in the external files directory
    private void loadExternalConfig() {
        // The path is built from getBaseDirectory. When that method returns an empty string, the
        // path becomes the separator followed by "config.json".
        File file = new File(getBaseDirectory() + File.separator + "config.json");
        // FileInputStream throws when the file is absent, so a missing file goes straight to the
        // catch below. Every field then keeps the value it had after the default and asset layers.
        try (InputStream inputStream = new FileInputStream(file)) {
            if (file.exists()) {
                // readJson returns null for unreadable or invalid JSON. Each helper call below
                // then fails inside its own try block and returns the default it was given, so an
                // invalid file changes no field.
                final JSONObject json = readJson(inputStream);
                // Only the display flags, the log button, the gated Log and Event keys and the
                // Opus MTU settings can come from this file. Login data, SSL verification, the CA
                // certificate name, the constant-ID flag, logcat appending and the encoder tables
                // are never read here.
                displayFramerate = getBoolean(json, Arrays.asList("Camera", "FramerateDisplay"), displayFramerate);
                displayTargetrate = getBoolean(json, Arrays.asList("Camera", "TargetrateDisplay"), displayTargetrate);
                displayRtt = getBoolean(json, Arrays.asList("Camera", "RTTDisplay"), displayRtt);
                displayLogButton = getBoolean(json, Arrays.asList("Log", "GetButtonDisplay"), displayLogButton);
                // Example: loadDefaults sets "error". If the asset omits Log/LogLevel, the level
                // stays "error" and the external file's log and event keys are ignored. If the
                // asset sets "debug", this block runs and may change every one of those keys,
                // including the log level itself.
                if (!"error".equals(logLevel)) {
                    logLevel = getStringOrDefault(json, Arrays.asList("Log", "LogLevel"), logLevel);
                    logMode = getStringOrDefault(json, Arrays.asList("Log", "MSSLogMode"), logMode);
                    editableEventManagerApiUrl = getBoolean(json, Arrays.asList("Event", "EventManagerAPIURLEditable"), editableEventManagerApiUrl);
                    eventManagerApiUrl = getStringOrDefault(json, Arrays.asList("Event", "EventManagerAPIURL"), eventManagerApiUrl);
                    eventManagerApiRedirectUri = getStringOrDefault(json, Arrays.asList("Event", "EventManagerAPIRedirectURI"), eventManagerApiRedirectUri);
                    imagingEdgeMembershipUnregisterUrl = getStringOrDefault(json, Arrays.asList("Event", "ImagingEdgeMembershipUnregisterURL"), imagingEdgeMembershipUnregisterUrl);
                }
                opusMtuCheckEnable = getBoolean(json, Arrays.asList("Streaming", "Opus", "MtuCheckEnable"), opusMtuCheckEnable);
                opusMinimumMtu = getInt(json, Arrays.asList("Streaming", "Opus", "MinimumMtu"), opusMinimumMtu);
            }
        } catch (Exception e) {
            // Any failure to open or read the file, including a missing file, is logged at info
            // level with a fixed message and swallowed. The exception therefore never escapes from
            // init.
            Log.i("ZeroApp", "app is started.");
        }
    }

    /**
     * Copies the whole stream into memory in 1024-byte chunks, decodes the bytes as UTF-8 and
     * parses them as one JSON object. A read or parse error is logged and gives null, and each
     * caller relies on the helpers turning that null into defaults. The caller owns the input
     * stream and closes it; only the in-memory buffer is closed here.
     */
    private JSONObject readJson(InputStream inputStream) {
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int length;
            // The loop ends when read returns -1 at the end of the stream. Each pass appends only
            // the bytes that read actually filled, not the whole buffer.
            while ((length = inputStream.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, length);
            }
            return new JSONObject(new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e("ZeroApp", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns the object that should hold the last key, not the value under it. Example: for
     * ["Streaming", "Opus", "MinimumMtu"], step 0 moves to Streaming, step 1 moves to Opus, and
     * step 2 stores the Opus object as the result. A one-key list returns json unchanged, an empty
     * list returns null, and a missing intermediate object is logged and gives null.
     */
    private JSONObject getNestedJsonObject(JSONObject json, List<String> keys) {
        JSONObject result = null;
        try {
            for (int i = 0; i < keys.size(); i++) {
                if (i < keys.size() - 1) {
                    // Reassigning the parameter walks one level deeper per key. The last key is
                    // never looked up here; callers read it themselves with the typed getter they
                    // need.
                    json = json.getJSONObject(keys.get(i));
                } else {
                    result = json;
                }
            }
        } catch (Exception e) {
            Log.e("ZeroApp", e.getMessage(), e);
        }
        return result;
    }

    /**
     * When the path is missing, the node is null, or the value has the wrong type, the exception
     * is caught and defaultValue is returned. Callers pass the field's current value so that an
     * absent key leaves it unchanged. A missing intermediate object is logged twice, once in
     * getNestedJsonObject and once here.
     */
    private boolean getBoolean(JSONObject json, List<String> keys, boolean defaultValue) {
        try {
            JSONObject node = getNestedJsonObject(json, keys);
            return node.getBoolean(keys.get(keys.size() - 1));
        } catch (Exception e) {
            Log.e("ZeroApp", e.getMessage(), e);
            return defaultValue;
        }
    }

    /**
     * Uses the same fallback scheme as getBoolean. Bit rates, frame-rate thresholds and the MTU
     * are read through here, so any value supplied must fit in a Java int.
     */
    private int getInt(JSONObject json, List<String> keys, int defaultValue) {
        try {
            JSONObject node = getNestedJsonObject(json, keys);
            return node.getInt(keys.get(keys.size() - 1));
        } catch (Exception e) {
            Log.e("ZeroApp", e.getMessage(), e);
            return defaultValue;
        }
    }

    /**
     * Reads the codec coefficients. buildEncoderConfig passes 0.0 as the default when there is no
     * parent entry, and otherwise the parent's current value.
     */
    private double getDouble(JSONObject json, List<String> keys, double defaultValue) {
        try {
            JSONObject node = getNestedJsonObject(json, keys);
            return node.getDouble(keys.get(keys.size() - 1));
        } catch (Exception e) {
            Log.e("ZeroApp", e.getMessage(), e);
            return defaultValue;
        }
    }

    /**
     * The default is returned unchanged on any failure, so a null default stays null.
     */
    private String getStringOrDefault(JSONObject json, List<String> keys, String defaultValue) {
        try {
            JSONObject node = getNestedJsonObject(json, keys);
            return node.getString(keys.get(keys.size() - 1));
        } catch (Exception e) {
            Log.e("ZeroApp", e.getMessage(), e);
            return defaultValue;
        }
    }

    /**
     * Returns true when a getString lookup of the last key succeeds. Unlike the other helpers it
     * logs nothing on failure. init uses it only to decide whether to take the device model as the
     * display name; the stored string itself is discarded.
     */
    private boolean hasValue(JSONObject json, List<String> keys) {
        try {
            JSONObject node = getNestedJsonObject(json, keys);
            node.getString(keys.get(keys.size() - 1));
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Replaces the whole map with a fresh skeleton of 2 × 2 × 2 × 4 = 32 slots, all null. It has
     * to run before fillEncoderConfigs, because the fill only walks keys that already exist and
     * never adds new ones.
     */
    private void initEncoderConfigs() {
        encoderConfigMap = new HashMap<>();
        encoderConfigMap.put(Destination.C3_PORTAL, createDestinationMap());
        encoderConfigMap.put(Destination.M2_LIVE, createDestinationMap());
    }

    /**
     * The false and true keys created here are what fillDestinations later hands down as
     * isSubEncoder.
     */
    private Map<Boolean, Map<Boolean, Map<Integer, EncoderConfig>>> createDestinationMap() {
        final Map<Boolean, Map<Boolean, Map<Integer, EncoderConfig>>> destinationMap = new HashMap<>();
        destinationMap.put(false, createCodecTypeMap());
        destinationMap.put(true, createCodecTypeMap());
        return destinationMap;
    }

    /**
     * The false and true keys created here are what fillCodecTypes later hands down as isHevc.
     */
    private Map<Boolean, Map<Integer, EncoderConfig>> createCodecTypeMap() {
        final Map<Boolean, Map<Integer, EncoderConfig>> codecTypeMap = new HashMap<>();
        codecTypeMap.put(false, createResolutionMap());
        codecTypeMap.put(true, createResolutionMap());
        return codecTypeMap;
    }

    /**
     * These four widths are the only resolutions that ever get an EncoderConfig. The null values
     * mark unfilled slots, and the first fill reads them as having no parent, so every value it
     * misses becomes zero.
     */
    private Map<Integer, EncoderConfig> createResolutionMap() {
        final Map<Integer, EncoderConfig> resolutionMap = new HashMap<>();
        resolutionMap.put(1920, null);
        resolutionMap.put(1280, null);
        resolutionMap.put(960, null);
        resolutionMap.put(640, null);
        return resolutionMap;
    }

    /**
     * Builds one slot's settings from paths of the form
     * CodecCoefficient/<dest>/<High|Low>Encoder/<codec/WxH>/<field>. Each value falls back to the
     * parent's matching value, or to zero when there is no parent. Example from the embedded
     * defaults: M2_LIVE at 1280 with isSubEncoder false and isHevc true reads
     * "M2L"/"HighEncoder"/"H265/1280x720". That gives coefficients 0.82 and 0.40, bit rates
     * 1600000 and 20000, and thresholds of 2400000, 900000, 500000 and 300000 for FPS30, FPS15,
     * FPS6 and FPS3.
     */
    private EncoderConfig buildEncoderConfig(JSONObject json, EncoderConfig parentEncoderConfig, Destination destination,
                                             int resolution, boolean isSubEncoder, boolean isHevc) {
        // A sub-encoder reads the "LowEncoder" section and every other slot reads "HighEncoder".
        final String encoderKey = isSubEncoder ? "LowEncoder" : "HighEncoder";
        String resolutionKey = "";
        // Each key is a single JSON name that contains a slash. The embedded text writes it as
        // "\/", which JSON decodes to a plain "/", so these literals match. A width outside the
        // four cases leaves the key empty, and every lookup then falls back.
        switch (resolution) {
            case 1920:
                if (isHevc) {
                    resolutionKey = "H265/1920x1080";
                } else {
                    resolutionKey = "H264/1920x1080";
                }
                break;

            case 1280:
                if (isHevc) {
                    resolutionKey = "H265/1280x720";
                } else {
                    resolutionKey = "H264/1280x720";
                }
                break;

            case 960:
                if (isHevc) {
                    resolutionKey = "H265/960x540";
                } else {
                    resolutionKey = "H264/960x540";
                }
                break;

            case 640:
                if (isHevc) {
                    resolutionKey = "H265/640x360";
                } else {
                    resolutionKey = "H264/640x360";
                }
                break;
        }
        String destinationKey = "";
        // RX_STATION and C3_PORTAL both read the "C3P" sections. Any other destination leaves the
        // key empty, so all of its values come from the parent or are zero.
        switch (destination) {
            case M2_LIVE:
                destinationKey = "M2L";
                break;

            case RX_STATION:
            case C3_PORTAL:
                destinationKey = "C3P";
                break;
        }
        final boolean isM2L = destinationKey.equals("M2L");
        // In the default pass the parent is null, so a missing key yields 0.0. In the asset pass
        // the parent is the default-pass entry, so the asset only needs the keys it changes.
        final double coefficientMax = getDouble(json, Arrays.asList("CodecCoefficient", destinationKey, encoderKey, resolutionKey, "CoefficientMax"), parentEncoderConfig == null ? 0.0 : parentEncoderConfig.getCodecCoefficient().getCoefficientMax());
        final double coefficientMin = getDouble(json, Arrays.asList("CodecCoefficient", destinationKey, encoderKey, resolutionKey, "CoefficientMin"), parentEncoderConfig == null ? 0.0 : parentEncoderConfig.getCodecCoefficient().getCoefficientMin());
        final int bitRateMax = getInt(json, Arrays.asList("CodecCoefficient", destinationKey, encoderKey, resolutionKey, "BitRateMax"), parentEncoderConfig == null ? 0 : parentEncoderConfig.getCodecCoefficient().getBitRateMax());
        final int bitRateMin = getInt(json, Arrays.asList("CodecCoefficient", destinationKey, encoderKey, resolutionKey, "BitRateMin"), parentEncoderConfig == null ? 0 : parentEncoderConfig.getCodecCoefficient().getBitRateMin());
        final EncoderConfig.CodecCoefficient codecCoefficient = new EncoderConfig.CodecCoefficient(coefficientMax, coefficientMin, bitRateMax, bitRateMin);
        // FPS30 is read only for M2L. For C3P it is forced to 0 whatever the JSON or the parent
        // holds, so FrameRateThreshold.isFps30Enabled is false for every C3P slot.
        final int fps30 = isM2L ? getInt(json, Arrays.asList("FrameRateThresholdBitRate", destinationKey, encoderKey, resolutionKey, "FPS30"), parentEncoderConfig == null ? 0 : parentEncoderConfig.getFrameRateThreshold().getFps30()) : 0;
        final int fps15 = getInt(json, Arrays.asList("FrameRateThresholdBitRate", destinationKey, encoderKey, resolutionKey, "FPS15"), parentEncoderConfig == null ? 0 : parentEncoderConfig.getFrameRateThreshold().getFps15());
        final int fps6 = getInt(json, Arrays.asList("FrameRateThresholdBitRate", destinationKey, encoderKey, resolutionKey, "FPS6"), parentEncoderConfig == null ? 0 : parentEncoderConfig.getFrameRateThreshold().getFps6());
        final int fps3 = getInt(json, Arrays.asList("FrameRateThresholdBitRate", destinationKey, encoderKey, resolutionKey, "FPS3"), parentEncoderConfig == null ? 0 : parentEncoderConfig.getFrameRateThreshold().getFps3());
        final EncoderConfig.FrameRateThreshold frameRateThreshold = new EncoderConfig.FrameRateThreshold(fps30, fps15, fps6, fps3);
        // QP maps are keyed only by codec, size and frame rate, so slots that differ only in
        // destination or encoder get equal tables. They are not inherited from the parent: each
        // pass rebuilds them from the json it is given, and a json without the matching QPTables
        // section yields empty maps.
        final Map<Integer, Integer> qpMapIMin30fps = parseQpTables(json, resolutionKey + "/30fps", "QP-Min-I-");
        final Map<Integer, Integer> qpMapPMin30fps = parseQpTables(json, resolutionKey + "/30fps", "QP-Min-P-");
        final Map<Integer, Integer> qpMapIMin60fps = parseQpTables(json, resolutionKey + "/60fps", "QP-Min-I-");
        final Map<Integer, Integer> qpMapPMin60fps = parseQpTables(json, resolutionKey + "/60fps", "QP-Min-P-");
        final EncoderConfig.QpTables qpTables = new EncoderConfig.QpTables(qpMapIMin30fps, qpMapPMin30fps, qpMapIMin60fps, qpMapPMin60fps);
        return new EncoderConfig(codecCoefficient, frameRateThreshold, qpTables);
    }

    private Map<Integer, Integer> parseQpTables(JSONObject json, String resolutionKey, String prefix) {
        final Map<Integer, Integer> qpMap = new HashMap<>();
        try {
            // A missing QPTables object or section throws here. The exception is logged and an
            // empty map is returned.
            final JSONObject qpTablesObject = json.getJSONObject("QPTables").getJSONObject(resolutionKey);
            for (Iterator<String> it = qpTablesObject.keys(); it.hasNext(); ) {
                final String key = it.next();
                // Only keys whose QP is written with exactly two characters give a clean number. A
                // one-character key throws and stops the loop, keeping the entries already stored.
                // If the prefixed key is absent, getInt returns 0, and the entry 0→QP then
                // overwrites any earlier entry for bit rate 0.
                final String qp = key.substring(key.length() - 2);
                qpMap.put(getInt(json, Arrays.asList("QPTables", resolutionKey, prefix + qp), 0), Integer.parseInt(qp));
            }
        } catch (Exception e) {
            Log.e("ZeroApp", e.getMessage(), e);
        }
        return qpMap;
    }

    /**
     * Builds the config for one slot and stores it under the same width key. The boxed flags are
     * unboxed when passed to buildEncoderConfig, and they always come from keys that the skeleton
     * created.
     */
    private void putEncoderConfig(Map map, JSONObject json, Destination destination, Boolean isSubEncoder,
                                  Boolean isHevc, Integer resolution, EncoderConfig parentEncoderConfig) {
        EncoderConfig encoderConfig = buildEncoderConfig(json, parentEncoderConfig, destination, resolution, isSubEncoder, isHevc);
        // Putting a new value under a key that already exists does not change a HashMap's
        // structure. That is why this put can run inside fillResolutions' forEach over the same
        // map without raising a ConcurrentModificationException.
        map.put(resolution, encoderConfig);
    }

    /**
     * Each slot's current value is passed as the parent of its replacement. This is how the asset
     * pass inherits every value that it does not supply from the default pass.
     */
    private void fillResolutions(JSONObject json, Destination destination, Boolean isSubEncoder, Boolean isHevc, Map resolutionMap) {
        resolutionMap.forEach((BiConsumer<Integer, EncoderConfig>) (resolution, encoderConfig) -> {
            putEncoderConfig(resolutionMap, json, destination, isSubEncoder, isHevc, resolution, encoderConfig);
        });
    }

    /**
     * Uses raw Map types with casts to the expected key and value types, and passes each codec key
     * on as isHevc.
     */
    private void fillCodecTypes(JSONObject json, Destination destination, Boolean isSubEncoder, Map codecTypeMap) {
        codecTypeMap.forEach((BiConsumer<Boolean, Map>) (isHevc, resolutionMap) -> {
            fillResolutions(json, destination, isSubEncoder, isHevc, resolutionMap);
        });
    }

    /**
     * Passes each second-level key on as isSubEncoder. The destination itself is fixed for the
     * whole subtree.
     */
    private void fillDestinations(JSONObject json, Destination destination, Map destinationMap) {
        destinationMap.forEach((BiConsumer<Boolean, Map>) (isSubEncoder, codecTypeMap) -> {
            fillCodecTypes(json, destination, isSubEncoder, codecTypeMap);
        });
    }

    /**
     * Rebuilds all 32 slots from one JSON object. It runs once for the embedded defaults and once
     * for the asset file; the external file never reaches it.
     */
    private void fillEncoderConfigs(JSONObject json) {
        encoderConfigMap.forEach((destination, destinationMap) -> {
            fillDestinations(json, destination, destinationMap);
        });
    }

    /**
     * Returns the live map rather than a copy. Changes made through the returned map are seen by
     * getEncoderConfig and by equals.
     */
    public Map<Destination, Map<Boolean, Map<Boolean, Map<Integer, EncoderConfig>>>> getEncoderConfigMap() {
        return encoderConfigMap;
    }

    /**
     * Requires init to have run; before that the map is null and the lookup below throws.
     * RX_STATION is redirected to the C3_PORTAL entry before the nested maps are walked for the
     * given flags.
     */
    public EncoderConfig getEncoderConfig(Destination destination, int resolution, boolean isSubEncoder, boolean isHevc) {
        if (destination == Destination.RX_STATION) {
            destination = Destination.C3_PORTAL;
        }
        Map<Boolean, Map<Boolean, Map<Integer, EncoderConfig>>> destinationMap = encoderConfigMap.get(destination);
        if (destinationMap != null) {
            Map<Boolean, Map<Integer, EncoderConfig>> codecTypeMap = destinationMap.get(isHevc);
            if (codecTypeMap != null) {
                Map<Integer, EncoderConfig> resolutionMap = codecTypeMap.get(isSubEncoder);
                if (resolutionMap != null) {
                    // A width other than 1920, 1280, 960 or 640 returns null here rather than
                    // falling through to the default below.
                    return resolutionMap.get(resolution);
                }
            }
        }
        // Reached only when an intermediate map is missing, for example for a destination with no
        // top-level entry. It returns the C3_PORTAL 1280-wide config for the same flags.
        return encoderConfigMap.get(Destination.C3_PORTAL).get(isHevc).get(isSubEncoder).get(1280);
    }

    /**
     * The order matters here. The skeleton must exist before fillEncoderConfigs runs, and the
     * scalar fields are assigned directly rather than read from the embedded text. Of that text,
     * only the CodecCoefficient, FrameRateThresholdBitRate and QPTables sections are used, through
     * fillEncoderConfigs at the end.
     */
    private void loadDefaults() {
        initEncoderConfigs();
        // In this text the QP values map each two-digit QP suffix to a bit rate. The C3P threshold
        // sections carry no FPS30 entries, which matches buildEncoderConfig forcing FPS30 to 0 for
        // C3P.
        final InputStream inputStream = new ByteArrayInputStream(("{\n" +
                "  \"Login\": {\n" +
                "    \"Host\": \"dev-server.example\",\n" +
                "    \"Port\": \"11500\",\n" +
                "    \"User\": \"demo_user\",\n" +
                "    \"Pass\": \"PASSWORD_PLACEHOLDER\",\n" +
                "    \"DisplayName\": \"DemoDevice\",\n" +
                "    \"ConstantIDEnable\": true\n" +
                "  },\n" +
                "  \"Camera\": {\n" +
                "    \"FramerateDisplay\": true,\n" +
                "    \"BitrateGraphDisplay\": true\n" +
                "  },\n" +
                "  \"Connect\": {\n" +
                "    \"SSLVerify\": false\n" +
                "  },\n" +
                "  \"Log\": {\n" +
                "    \"GetButtonDisplay\": true,\n" +
                "    \"LogcatAppend\": true,\n" +
                "    \"LogLevel\": \"debug\"\n" +
                "  },\n" +
                "  \"CodecCoefficient\": {\n" +
                "    \"C3P\": {\n" +
                "      \"HighEncoder\": {\n" +
                "        \"H264\\/1920x1080\": {\n" +
                "          \"CoefficientMax\": 0.90,\n" +
                "          \"CoefficientMin\": 0.80,\n" +
                "          \"BitRateMax\": 2000000,\n" +
                "          \"BitRateMin\": 250000\n" +
                "        },\n" +
                "        \"H264\\/1280x720\": {\n" +
                "          \"CoefficientMax\": 0.90,\n" +
                "          \"CoefficientMin\": 0.80,\n" +
                "          \"BitRateMax\": 2000000,\n" +
                "          \"BitRateMin\": 250000\n" +
                "        },\n" +
                "        \"H264\\/960x540\": {\n" +
                "          \"CoefficientMax\": 0.90,\n" +
                "          \"CoefficientMin\": 0.80,\n" +
                "          \"BitRateMax\": 1000000,\n" +
                "          \"BitRateMin\": 250000\n" +
                "        },\n" +
                "        \"H264\\/640x360\": {\n" +
                "          \"CoefficientMax\": 0.90,\n" +
                "          \"CoefficientMin\": 0.80,\n" +
                "          \"BitRateMax\": 500000,\n" +
                "          \"BitRateMin\": 125000\n" +
                "        },\n" +
                "        \"H265\\/1920x1080\": {\n" +
                "          \"CoefficientMax\": 0.90,\n" +
                "          \"CoefficientMin\": 0.80,\n" +
                "          \"BitRateMax\": 2000000,\n" +
                "          \"BitRateMin\": 250000\n" +
                "        },\n" +
                "        \"H265\\/1280x720\": {\n" +
                "          \"CoefficientMax\": 0.80,\n" +
                "          \"CoefficientMin\": 0.70,\n" +
                "          \"BitRateMax\": 2000000,\n" +
                "          \"BitRateMin\": 250000\n" +
                "        },\n" +
                "        \"H265\\/960x540\": {\n" +
                "          \"CoefficientMax\": 0.90,\n" +
                "          \"CoefficientMin\": 0.80,\n" +
                "          \"BitRateMax\": 1000000,\n" +
                "          \"BitRateMin\": 250000\n" +
                "        },\n" +
                "        \"H265\\/640x360\": {\n" +
                "          \"CoefficientMax\": 0.90,\n" +
                "          \"CoefficientMin\": 0.80,\n" +
                "          \"BitRateMax\": 500000,\n" +
                "          \"BitRateMin\": 125000\n" +
                "        }\n" +
                "      },\n" +
                "      \"LowEncoder\": {\n" +
                "        \"H264\\/1920x1080\": {\n" +
                "          \"CoefficientMax\": 0.80,\n" +
                "          \"CoefficientMin\": 0.70,\n" +
                "          \"BitRateMax\": 3000000,\n" +
                "          \"BitRateMin\": 500000\n" +
                "        },\n" +
                "        \"H264\\/1280x720\": {\n" +
                "          \"CoefficientMax\": 0.80,\n" +
                "          \"CoefficientMin\": 0.70,\n" +
                "          \"BitRateMax\": 3000000,\n" +
                "          \"BitRateMin\": 500000\n" +
                "        },\n" +
                "        \"H264\\/960x540\": {\n" +
                "          \"CoefficientMax\": 0.80,\n" +
                "          \"CoefficientMin\": 0.70,\n" +
                "          \"BitRateMax\": 1875000,\n" +
                "          \"BitRateMin\": 500000\n" +
                "        },\n" +
                "        \"H264\\/640x360\": {\n" +
                "          \"CoefficientMax\": 0.80,\n" +
                "          \"CoefficientMin\": 0.70,\n" +
                "          \"BitRateMax\": 1250000,\n" +
                "          \"BitRateMin\": 250000\n" +
                "        },\n" +
                "        \"H265\\/1920x1080\": {\n" +
                "          \"CoefficientMax\": 0.80,\n" +
                "          \"CoefficientMin\": 0.70,\n" +
                "          \"BitRateMax\": 3000000,\n" +
                "          \"BitRateMin\": 500000\n" +
                "        },\n" +
                "        \"H265\\/1280x720\": {\n" +
                "          \"CoefficientMax\": 0.80,\n" +
                "          \"CoefficientMin\": 0.70,\n" +
                "          \"BitRateMax\": 3000000,\n" +
                "          \"BitRateMin\": 500000\n" +
                "        },\n" +
                "        \"H265\\/960x540\": {\n" +
                "          \"CoefficientMax\": 0.80,\n" +
                "          \"CoefficientMin\": 0.70,\n" +
                "          \"BitRateMax\": 1875000,\n" +
                "          \"BitRateMin\": 500000\n" +
                "        },\n" +
                "        \"H265\\/640x360\": {\n" +
                "          \"CoefficientMax\": 0.80,\n" +
                "          \"CoefficientMin\": 0.70,\n" +
                "          \"BitRateMax\": 1250000,\n" +
                "          \"BitRateMin\": 250000\n" +
                "        }\n" +
                "      }\n" +
                "    },\n" +
                "    \"M2L\": {\n" +
                "      \"HighEncoder\": {\n" +
                "        \"H264\\/1920x1080\": {\n" +
                "          \"CoefficientMax\": 0.90,\n" +
                "          \"CoefficientMin\": 0.80,\n" +
                "          \"BitRateMax\": 3000000,\n" +
                "          \"BitRateMin\": 500000\n" +
                "        },\n" +
                "        \"H264\\/1280x720\": {\n" +
                "          \"CoefficientMax\": 0.90,\n" +
                "          \"CoefficientMin\": 0.80,\n" +
                "          \"BitRateMax\": 2000000,\n" +
                "          \"BitRateMin\": 250000\n" +
                "        },\n" +
                "        \"H264\\/960x540\": {\n" +
                "          \"CoefficientMax\": 0.90,\n" +
                "          \"CoefficientMin\": 0.80,\n" +
                "          \"BitRateMax\": 1000000,\n" +
                "          \"BitRateMin\": 250000\n" +
                "        },\n" +
                "        \"H264\\/640x360\": {\n" +
                "          \"CoefficientMax\": 0.90,\n" +
                "          \"CoefficientMin\": 0.80,\n" +
                "          \"BitRateMax\": 500000,\n" +
                "          \"BitRateMin\": 125000\n" +
                "        },\n" +
                "        \"H265\\/1920x1080\": {\n" +
                "          \"CoefficientMax\": 0.82,\n" +
                "          \"CoefficientMin\": 0.47,\n" +
                "          \"BitRateMax\": 1400000,\n" +
                "          \"BitRateMin\": 20000\n" +
                "        },\n" +
                "        \"H265\\/1280x720\": {\n" +
                "          \"CoefficientMax\": 0.82,\n" +
                "          \"CoefficientMin\": 0.40,\n" +
                "          \"BitRateMax\": 1600000,\n" +
                "          \"BitRateMin\": 20000\n" +
                "        },\n" +
                "        \"H265\\/960x540\": {\n" +
                "          \"CoefficientMax\": 0.90,\n" +
                "          \"CoefficientMin\": 0.80,\n" +
                "          \"BitRateMax\": 1000000,\n" +
                "          \"BitRateMin\": 250000\n" +
                "        },\n" +
                "        \"H265\\/640x360\": {\n" +
                "          \"CoefficientMax\": 0.90,\n" +
                "          \"CoefficientMin\": 0.80,\n" +
                "          \"BitRateMax\": 500000,\n" +
                "          \"BitRateMin\": 125000\n" +
                "        }\n" +
                "      },\n" +
                "      \"LowEncoder\": {\n" +
                "        \"H264\\/1920x1080\": {\n" +
                "          \"CoefficientMax\": 0.80,\n" +
                "          \"CoefficientMin\": 0.70,\n" +
                "          \"BitRateMax\": 3000000,\n" +
                "          \"BitRateMin\": 500000\n" +
                "        },\n" +
                "        \"H264\\/1280x720\": {\n" +
                "          \"CoefficientMax\": 0.80,\n" +
                "          \"CoefficientMin\": 0.70,\n" +
                "          \"BitRateMax\": 3000000,\n" +
                "          \"BitRateMin\": 500000\n" +
                "        },\n" +
                "        \"H264\\/960x540\": {\n" +
                "          \"CoefficientMax\": 0.80,\n" +
                "          \"CoefficientMin\": 0.70,\n" +
                "          \"BitRateMax\": 1875000,\n" +
                "          \"BitRateMin\": 500000\n" +
                "        },\n" +
                "        \"H264\\/640x360\": {\n" +
                "          \"CoefficientMax\": 0.80,\n" +
                "          \"CoefficientMin\": 0.70,\n" +
                "          \"BitRateMax\": 1250000,\n" +
                "          \"BitRateMin\": 250000\n" +
                "        },\n" +
                "        \"H265\\/1920x1080\": {\n" +
                "          \"CoefficientMax\": 0.82,\n" +
                "          \"CoefficientMin\": 0.47,\n" +
                "          \"BitRateMax\": 1400000,\n" +
                "          \"BitRateMin\": 20000\n" +
                "        },\n" +
                "        \"H265\\/1280x720\": {\n" +
                "          \"CoefficientMax\": 0.82,\n" +
                "          \"CoefficientMin\": 0.40,\n" +
                "          \"BitRateMax\": 1600000,\n" +
                "          \"BitRateMin\": 20000\n" +
                "        },\n" +
                "        \"H265\\/960x540\": {\n" +
                "          \"CoefficientMax\": 0.80,\n" +
                "          \"CoefficientMin\": 0.70,\n" +
                "          \"BitRateMax\": 1875000,\n" +
                "          \"BitRateMin\": 500000\n" +
                "        },\n" +
                "        \"H265\\/640x360\": {\n" +
                "          \"CoefficientMax\": 0.80,\n" +
                "          \"CoefficientMin\": 0.70,\n" +
                "          \"BitRateMax\": 1250000,\n" +
                "          \"BitRateMin\": 250000\n" +
                "        }\n" +
                "      }\n" +
                "    }\n" +
                "  },\n" +
                "  \"FrameRateThresholdBitRate\": {\n" +
                "    \"C3P\": {\n" +
                "      \"HighEncoder\": {\n" +
                "        \"H264\\/1920x1080\": {\n" +
                "          \"FPS15\": 2250000,\n" +
                "          \"FPS6\": 900000,\n" +
                "          \"FPS3\": 450000\n" +
                "        },\n" +
                "        \"H264\\/1280x720\": {\n" +
                "          \"FPS15\": 1500000,\n" +
                "          \"FPS6\": 600000,\n" +
                "          \"FPS3\": 300000\n" +
                "        },\n" +
                "        \"H264\\/960x540\": {\n" +
                "          \"FPS15\": 1125000,\n" +
                "          \"FPS6\": 450000,\n" +
                "          \"FPS3\": 225000\n" +
                "        },\n" +
                "        \"H264\\/640x360\": {\n" +
                "          \"FPS15\": 750000,\n" +
                "          \"FPS6\": 300000,\n" +
                "          \"FPS3\": 150000\n" +
                "        },\n" +
                "        \"H265\\/1920x1080\": {\n" +
                "          \"FPS15\": 1350000,\n" +
                "          \"FPS6\": 540000,\n" +
                "          \"FPS3\": 270000\n" +
                "        },\n" +
                "        \"H265\\/1280x720\": {\n" +
                "          \"FPS15\": 900000,\n" +
                "          \"FPS6\": 360000,\n" +
                "          \"FPS3\": 180000\n" +
                "        },\n" +
                "        \"H265\\/960x540\": {\n" +
                "          \"FPS15\": 675000,\n" +
                "          \"FPS6\": 270000,\n" +
                "          \"FPS3\": 135000\n" +
                "        },\n" +
                "        \"H265\\/640x360\": {\n" +
                "          \"FPS15\": 450000,\n" +
                "          \"FPS6\": 180000,\n" +
                "          \"FPS3\": 90000\n" +
                "        }\n" +
                "      },\n" +
                "      \"LowEncoder\": {\n" +
                "        \"H264\\/1920x1080\": {\n" +
                "          \"FPS15\": 3750000,\n" +
                "          \"FPS6\": 1500000,\n" +
                "          \"FPS3\": 750000\n" +
                "        },\n" +
                "        \"H264\\/1280x720\": {\n" +
                "          \"FPS15\": 2500000,\n" +
                "          \"FPS6\": 1000000,\n" +
                "          \"FPS3\": 500000\n" +
                "        },\n" +
                "        \"H264\\/960x540\": {\n" +
                "          \"FPS15\": 1875000,\n" +
                "          \"FPS6\": 750000,\n" +
                "          \"FPS3\": 375000\n" +
                "        },\n" +
                "        \"H264\\/640x360\": {\n" +
                "          \"FPS15\": 1250000,\n" +
                "          \"FPS6\": 500000,\n" +
                "          \"FPS3\": 250000\n" +
                "        },\n" +
                "        \"H265\\/1920x1080\": {\n" +
                "          \"FPS15\": 2250000,\n" +
                "          \"FPS6\": 900000,\n" +
                "          \"FPS3\": 450000\n" +
                "        },\n" +
                "        \"H265\\/1280x720\": {\n" +
                "          \"FPS15\": 1500000,\n" +
                "          \"FPS6\": 600000,\n" +
                "            \"FPS3\": 300000\n" +
                "        },\n" +
                "        \"H265\\/960x540\": {\n" +
                "          \"FPS15\": 1125000,\n" +
                "          \"FPS6\": 450000,\n" +
                "          \"FPS3\": 225000\n" +
                "        },\n" +
                "        \"H265\\/640x360\": {\n" +
                "          \"FPS15\": 750000,\n" +
                "          \"FPS6\": 300000,\n" +
                "          \"FPS3\": 150000\n" +
                "        }\n" +
                "      }\n" +
                "    },\n" +
                "    \"M2L\": {\n" +
                "      \"HighEncoder\": {\n" +
                "        \"H264\\/1920x1080\": {\n" +
                "          \"FPS30\": 4500000,\n" +
                "          \"FPS15\": 2250000,\n" +
                "          \"FPS6\": 900000,\n" +
                "          \"FPS3\": 450000\n" +
                "        },\n" +
                "        \"H264\\/1280x720\": {\n" +
                "          \"FPS30\": 3000000,\n" +
                "          \"FPS15\": 1500000,\n" +
                "          \"FPS6\": 600000,\n" +
                "          \"FPS3\": 300000\n" +
                "        },\n" +
                "        \"H264\\/960x540\": {\n" +
                "          \"FPS30\": 2250000,\n" +
                "          \"FPS15\": 1125000,\n" +
                "          \"FPS6\": 450000,\n" +
                "          \"FPS3\": 225000\n" +
                "        },\n" +
                "        \"H264\\/640x360\": {\n" +
                "          \"FPS30\": 1500000,\n" +
                "          \"FPS15\": 750000,\n" +
                "          \"FPS6\": 300000,\n" +
                "          \"FPS3\": 150000\n" +
                "        },\n" +
                "        \"H265\\/1920x1080\": {\n" +
                "          \"FPS30\": 3000000,\n" +
                "          \"FPS15\": 1200000,\n" +
                "          \"FPS6\": 700000,\n" +
                "          \"FPS3\": 400000\n" +
                "        },\n" +
                "        \"H265\\/1280x720\": {\n" +
                "          \"FPS30\": 2400000,\n" +
                "          \"FPS15\": 900000,\n" +
                "          \"FPS6\": 500000,\n" +
                "          \"FPS3\": 300000\n" +
                "        },\n" +
                "        \"H265\\/960x540\": {\n" +
                "          \"FPS30\": 1800000,\n" +
                "          \"FPS15\": 900000,\n" +
                "          \"FPS6\": 360000,\n" +
                "          \"FPS3\": 180000\n" +
                "        },\n" +
                "        \"H265\\/640x360\": {\n" +
                "          \"FPS30\": 1200000,\n" +
                "          \"FPS15\": 600000,\n" +
                "          \"FPS6\": 240000,\n" +
                "          \"FPS3\": 120000\n" +
                "        }\n" +
                "      },\n" +
                "      \"LowEncoder\": {\n" +
                "        \"H264\\/1920x1080\": {\n" +
                "          \"FPS30\": 7500000,\n" +
                "          \"FPS15\": 3750000,\n" +
                "          \"FPS6\": 1500000,\n" +
                "          \"FPS3\": 750000\n" +
                "        },\n" +
                "        \"H264\\/1280x720\": {\n" +
                "          \"FPS30\": 5000000,\n" +
                "          \"FPS15\": 2500000,\n" +
                "          \"FPS6\": 1000000,\n" +
                "          \"FPS3\": 500000\n" +
                "        },\n" +
                "        \"H264\\/960x540\": {\n" +
                "          \"FPS30\": 3750000,\n" +
                "          \"FPS15\": 1875000,\n" +
                "          \"FPS6\": 750000,\n" +
                "          \"FPS3\": 375000\n" +
                "        },\n" +
                "        \"H264\\/640x360\": {\n" +
                "          \"FPS30\": 2500000,\n" +
                "          \"FPS15\": 1250000,\n" +
                "          \"FPS6\": 500000,\n" +
                "          \"FPS3\": 250000\n" +
                "        },\n" +
                "        \"H265\\/1920x1080\": {\n" +
                "          \"FPS30\": 3000000,\n" +
                "          \"FPS15\": 1200000,\n" +
                "          \"FPS6\": 700000,\n" +
                "          \"FPS3\": 400000\n" +
                "        },\n" +
                "        \"H265\\/1280x720\": {\n" +
                "          \"FPS30\": 2400000,\n" +
                "          \"FPS15\": 900000,\n" +
                "          \"FPS6\": 500000,\n" +
                "          \"FPS3\": 300000\n" +
                "        },\n" +
                "        \"H265\\/960x540\": {\n" +
                "          \"FPS30\": 2250000,\n" +
                "          \"FPS15\": 1125000,\n" +
                "          \"FPS6\": 450000,\n" +
                "          \"FPS3\": 225000\n" +
                "        },\n" +
                "        \"H265\\/640x360\": {\n" +
                "          \"FPS30\": 1500000,\n" +
                "          \"FPS15\": 750000,\n" +
                "          \"FPS6\": 300000,\n" +
                "          \"FPS3\": 150000\n" +
                "        }\n" +
                "      }\n" +
                "    }\n" +
                "  },\n" +
                "  \"QPTables\": {\n" +
                "    \"H264\\/3840x2160\\/30fps\": {},\n" +
                "    \"H264\\/1920x1080\\/30fps\": {},\n" +
                "    \"H264\\/1280x720\\/30fps\": {},\n" +
                "    \"H264\\/960x540\\/30fps\": {},\n" +
                "    \"H264\\/640x360\\/30fps\": {},\n" +
                "    \"H264\\/3840x2160\\/60fps\": {},\n" +
                "    \"H264\\/1920x1080\\/60fps\": {},\n" +
                "    \"H264\\/1280x720\\/60fps\": {},\n" +
                "    \"H264\\/960x540\\/60fps\": {},\n" +
                "    \"H264\\/640x360\\/60fps\": {},\n" +
                "    \"H265\\/3840x2160\\/30fps\": {},\n" +
                "    \"H265\\/1920x1080\\/30fps\": {\n" +
                "      \"QP-Min-P-24\": 0,\n" +
                "      \"QP-Min-P-22\": 3000000,\n" +
                "      \"QP-Min-P-19\": 6000000,\n" +
                "      \"QP-Min-P-17\": 9000000,\n" +
                "      \"QP-Min-I-24\": 0,\n" +
                "      \"QP-Min-I-22\": 3000000,\n" +
                "      \"QP-Min-I-19\": 6000000,\n" +
                "      \"QP-Min-I-17\": 9000000\n" +
                "    },\n" +
                "    \"H265\\/1280x720\\/30fps\": {\n" +
                "      \"QP-Min-P-24\": 0,\n" +
                "      \"QP-Min-P-20\": 2000000,\n" +
                "      \"QP-Min-P-18\": 5000000,\n" +
                "      \"QP-Min-P-17\": 7000000,\n" +
                "      \"QP-Min-P-16\": 8000000,\n" +
                "      \"QP-Min-P-15\": 12000000,\n" +
                "      \"QP-Min-I-24\": 0,\n" +
                "      \"QP-Min-I-20\": 2000000,\n" +
                "      \"QP-Min-I-18\": 5000000,\n" +
                "      \"QP-Min-I-17\": 7000000,\n" +
                "      \"QP-Min-I-16\": 8000000,\n" +
                "      \"QP-Min-I-15\": 12000000\n" +
                "    },\n" +
                "    \"H265\\/960x540\\/30fps\": {},\n" +
                "    \"H265\\/640x360\\/30fps\": {},\n" +
                "    \"H265\\/3840x2160\\/60fps\": {},\n" +
                "    \"H265\\/1920x1080\\/60fps\": {\n" +
                "      \"QP-Min-P-24\": 0,\n" +
                "      \"QP-Min-P-22\": 2000000,\n" +
                "      \"QP-Min-P-20\": 4000000,\n" +
                "      \"QP-Min-P-19\": 12000000,\n" +
                "      \"QP-Min-I-24\": 0,\n" +
                "      \"QP-Min-I-22\": 2000000,\n" +
                "      \"QP-Min-I-20\": 4000000,\n" +
                "      \"QP-Min-I-19\": 12000000\n" +
                "    },\n" +
                "    \"H265\\/1280x720\\/60fps\": {\n" +
                "      \"QP-Min-P-24\": 0,\n" +
                "      \"QP-Min-P-20\": 2000000,\n" +
                "      \"QP-Min-P-16\": 4000000,\n" +
                "      \"QP-Min-I-24\": 0,\n" +
                "      \"QP-Min-I-20\": 2000000,\n" +
                "      \"QP-Min-I-16\": 4000000\n" +
                "    },\n" +
                "    \"H265\\/960x540\\/60fps\": {},\n" +
                "    \"H265\\/640x360\\/60fps\": {}\n" +
                "  }\n" +
                "}\n").getBytes(StandardCharsets.UTF_8));
        // If parsing fails, json is null and the fill at the end of this method stores zero-valued
        // configs with empty QP maps in every slot.
        final JSONObject json = readJson(inputStream);
        initialLoginSettingData = new LoginSettingData();
        initialLoginSettingData.setPrivateServer(false);
        // The Rx record starts with an empty port and the private-server flag set. init later uses
        // that empty port as the fallback when the asset has no Login/Port.
        initialLoginSettingDataRx = new LoginSettingData();
        initialLoginSettingDataRx.setPort("");
        initialLoginSettingDataRx.setPrivateServer(true);
        // The M2L record keeps this fixed port and this login mode through init, because init
        // copies both straight from this object.
        initialLoginSettingDataM2L = new LoginSettingData();
        initialLoginSettingDataM2L.setPort("11500");
        initialLoginSettingDataM2L.setPrivateServer(false);
        initialLoginSettingDataM2L.setLoginMode(LoginMode.SONY_ID);
        // These values apply when neither config file supplies the key. logLevel "error" also
        // blocks the external file's Log and Event overrides unless the asset changes it.
        constantIdEnable = false;
        displayFramerate = false;
        sslVerify = true;
        // Only a file name is stored here; this class does not resolve or load it.
        caCertFilename = "CCSRoot.der";
        opusMtuCheckEnable = true;
        // The Opus MTU check starts enabled with a minimum of 1340. Both the asset and the
        // external file can replace these values.
        opusMinimumMtu = 1340;
        displayTargetrate = false;
        displayRtt = false;
        displayLogButton = false;
        logcatAppend = false;
        logLevel = "error";
        logMode = "none";
        eventManagerApiUrl = "https://events.example/a/api/v1/";
        eventManagerApiRedirectUri = "https://signin.example/";
        imagingEdgeMembershipUnregisterUrl = "https://membership.example/account/close";
        editableEventManagerApiUrl = false;
        // Runs with every slot still null, so each value absent from the embedded text becomes
        // zero and is later inherited by the asset pass.
        fillEncoderConfigs(json);
    }

    /**
     * Always returns the same eagerly created object. Callers still have to run init once before
     * relying on any getter.
     */
    public static AppConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Returns an empty string when the external files directory is unavailable. Callers that join
     * this with a separator then get a path that starts at the root.
     */
    public String getBaseDirectory() {
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir == null) {
            return "";
        }
        return externalFilesDir.getAbsolutePath();
    }

    /**
     * For example, with an empty base directory the result is "/Clip".
     */
    public String getClipDirectory() {
        return getBaseDirectory() + File.separator + "Clip";
    }

    /**
     * Applies the layers in a fixed order: code defaults, then the asset file, then the external
     * file. Calling init again resets every field and the encoder map to the defaults before
     * reloading, because loadDefaults rebuilds them all.
     */
    public void init(Context context) {
        this.context = context;

        // Default values in source code
        loadDefaults();

        // Default values in asset file
        try (InputStream inputStream = context.getAssets().open("config.json")) {
            // A missing asset file makes open throw, which skips this whole block, including the
            // encoder fill. The defaults then stay in place and loadExternalConfig still runs
            // afterwards.
            JSONObject json = readJson(inputStream);
            // User, password and host come from the asset, or else from the default record. The
            // display name becomes the device model whenever the asset has any Login/DisplayName
            // value, and the value itself is not used. The port is always "11500", the private
            // flag is copied, and the login mode is null.
            initialLoginSettingData = new LoginSettingData(
                    getStringOrDefault(json, Arrays.asList("Login", "User"), initialLoginSettingData.getUserName()),
                    getStringOrDefault(json, Arrays.asList("Login", "Pass"), initialLoginSettingData.getPassword()),
                    getStringOrDefault(json, Arrays.asList("Login", "Host"), initialLoginSettingData.getHostName()),
                    hasValue(json, Arrays.asList("Login", "DisplayName")) ? DeviceInfo.getModel() : initialLoginSettingData.getDisplayName(),
                    "11500", initialLoginSettingData.isPrivateServer(), null);
            // Uses the same fallbacks as the main record, which has just been rebuilt above,
            // except that the port comes from Login/Port. When that key is absent, the port falls
            // back to the Rx default, an empty string.
            initialLoginSettingDataRx = new LoginSettingData(
                    getStringOrDefault(json, Arrays.asList("Login", "User"), initialLoginSettingData.getUserName()),
                    getStringOrDefault(json, Arrays.asList("Login", "Pass"), initialLoginSettingData.getPassword()),
                    getStringOrDefault(json, Arrays.asList("Login", "Host"), initialLoginSettingData.getHostName()),
                    hasValue(json, Arrays.asList("Login", "DisplayName")) ? DeviceInfo.getModel() : initialLoginSettingData.getDisplayName(),
                    getStringOrDefault(json, Arrays.asList("Login", "Port"), String.valueOf(initialLoginSettingDataRx.getPort())),
                    initialLoginSettingDataRx.isPrivateServer(), null);
            // The M2L record always gets empty strings in the first three positions. It uses the
            // same display-name rule as the other records and keeps its default port and login
            // mode.
            initialLoginSettingDataM2L = new LoginSettingData("", "",
                    "", hasValue(json, Arrays.asList("Login", "DisplayName")) ? DeviceInfo.getModel() : initialLoginSettingData.getDisplayName(), initialLoginSettingDataM2L.getPort(),
                    initialLoginSettingDataM2L.isPrivateServer(), initialLoginSettingDataM2L.getLoginMode());
            // Each call passes the field's current value as its default, so keys missing from the
            // asset keep the values from loadDefaults.
            constantIdEnable = getBoolean(json, Arrays.asList("Login", "ConstantIDEnable"), constantIdEnable);
            displayFramerate = getBoolean(json, Arrays.asList("Camera", "FramerateDisplay"), displayFramerate);
            displayTargetrate = getBoolean(json, Arrays.asList("Camera", "TargetrateDisplay"), displayTargetrate);
            displayRtt = getBoolean(json, Arrays.asList("Camera", "RTTDisplay"), displayRtt);
            sslVerify = getBoolean(json, Arrays.asList("Connect", "SSLVerify"), sslVerify);
            caCertFilename = getStringOrDefault(json, Arrays.asList("Connect", "CACertFilename"), caCertFilename);
            opusMtuCheckEnable = getBoolean(json, Arrays.asList("Streaming", "Opus", "MtuCheckEnable"), opusMtuCheckEnable);
            opusMinimumMtu = getInt(json, Arrays.asList("Streaming", "Opus", "MinimumMtu"), opusMinimumMtu);
            displayLogButton = getBoolean(json, Arrays.asList("Log", "GetButtonDisplay"), displayLogButton);
            logcatAppend = getBoolean(json, Arrays.asList("Log", "LogcatAppend"), logcatAppend);
            logLevel = getStringOrDefault(json, Arrays.asList("Log", "LogLevel"), logLevel);
            logMode = getStringOrDefault(json, Arrays.asList("Log", "MSSLogMode"), logMode);
            editableEventManagerApiUrl = getBoolean(json, Arrays.asList("Event", "EventManagerAPIURLEditable"), editableEventManagerApiUrl);
            eventManagerApiUrl = getStringOrDefault(json, Arrays.asList("Event", "EventManagerAPIURL"), eventManagerApiUrl);
            eventManagerApiRedirectUri = getStringOrDefault(json, Arrays.asList("Event", "EventManagerAPIRedirectURI"), eventManagerApiRedirectUri);
            imagingEdgeMembershipUnregisterUrl = getStringOrDefault(json, Arrays.asList("Event", "ImagingEdgeMembershipUnregisterURL"), imagingEdgeMembershipUnregisterUrl);
            // Every slot now holds its default-pass config, so the asset only overrides the
            // encoder values it names. The QP maps, however, are rebuilt entirely from the asset's
            // QPTables section.
            fillEncoderConfigs(json);
        } catch (Exception e) {
            Log.e("ZeroApp", e.getMessage(), e);
        }

        // Runs even when the asset step failed, and it can only override the subset of keys it
        // reads.
        loadExternalConfig();
    }

    public Context getContext() {
        return context;
    }

    public boolean isDisplayFramerate() {
        return displayFramerate;
    }

    /**
     * The default is true, and only the asset file can change it.
     */
    public boolean isSslVerify() {
        return sslVerify;
    }

    public String getCaCertFilename() {
        return caCertFilename;
    }

    public boolean isConstantIdEnable() {
        return constantIdEnable;
    }

    /**
     * Returns the record held after init. Before init this is null.
     */
    public LoginSettingData getInitialLoginSettingData() {
        return initialLoginSettingData;
    }

    public LoginSettingData getInitialLoginSettingDataRx() {
        return initialLoginSettingDataRx;
    }

    public LoginSettingData getInitialLoginSettingDataM2L() {
        return initialLoginSettingDataM2L;
    }

    public boolean isDisplayTargetrate() {
        return displayTargetrate;
    }

    public boolean isDisplayRtt() {
        return displayRtt;
    }

    public boolean isOpusMtuCheckEnable() {
        return opusMtuCheckEnable;
    }

    /**
     * Holds the value from the last layer that supplied Streaming/Opus/MinimumMtu, or 1340 when no
     * layer did.
     */
    public int getOpusMinimumMtu() {
        return opusMinimumMtu;
    }

    public ArrayList<Integer> getQpTables() {
        return qpTables;
    }

    public boolean isDisplayLogButton() {
        return displayLogButton;
    }

    public boolean isLogcatAppend() {
        return logcatAppend;
    }

    /**
     * Returns whatever string the layers produced, without validation. The default is "error".
     */
    public String getLogLevel() {
        return logLevel;
    }

    public String getLogMode() {
        return logMode;
    }

    public String getEventManagerApiUrl() {
        return eventManagerApiUrl;
    }

    /**
     * Holds the immutable settings for one slot of the encoder map. The map references it; it does
     * not own copies of its parts.
     */
    public static final class EncoderConfig {
        private final CodecCoefficient codecCoefficient;
        private final FrameRateThreshold frameRateThreshold;
        private final QpTables qpTables;

        public EncoderConfig(CodecCoefficient codecCoefficient, FrameRateThreshold frameRateThreshold, QpTables qpTables) {
            this.codecCoefficient = codecCoefficient;
            this.frameRateThreshold = frameRateThreshold;
            this.qpTables = qpTables;
        }

        public CodecCoefficient getCodecCoefficient() {
            return codecCoefficient;
        }

        public FrameRateThreshold getFrameRateThreshold() {
            return frameRateThreshold;
        }

        public QpTables getQpTables() {
            return qpTables;
        }

        /**
         * Compares the three parts one by one and treats two null parts as equal.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof EncoderConfig)) return false;
            final EncoderConfig other = (EncoderConfig) o;

            final Object this$codecCoefficient = this.getCodecCoefficient();
            final Object other$codecCoefficient = other.getCodecCoefficient();
            if (this$codecCoefficient == null ? other$codecCoefficient != null : !this$codecCoefficient.equals(other$codecCoefficient))
                return false;
            final Object this$frameRateThreshold = this.getFrameRateThreshold();
            final Object other$frameRateThreshold = other.getFrameRateThreshold();
            if (this$frameRateThreshold == null ? other$frameRateThreshold != null : !this$frameRateThreshold.equals(other$frameRateThreshold))
                return false;
            final Object this$qpTables = this.getQpTables();
            final Object other$qpTables = other.getQpTables();
            if (this$qpTables == null ? other$qpTables != null : !this$qpTables.equals(other$qpTables))
                return false;
            return true;
        }

        /**
         * Starts at 1 and, for each part, multiplies by 59 and adds the part's hash, using 43 for
         * a null part. This keeps the hash consistent with equals.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $codecCoefficient = this.getCodecCoefficient();
            result = result * PRIME + ($codecCoefficient == null ? 43 : $codecCoefficient.hashCode());
            final Object $frameRateThreshold = this.getFrameRateThreshold();
            result = result * PRIME + ($frameRateThreshold == null ? 43 : $frameRateThreshold.hashCode());
            final Object $qpTables = this.getQpTables();
            result = result * PRIME + ($qpTables == null ? 43 : $qpTables.hashCode());
            return result;
        }

        /**
         * Log output labels this "AppConfig.EncoderConfig".
         */
        public String toString() {
            return "AppConfig.EncoderConfig(mCodecCoefficient=" + this.getCodecCoefficient() + ", mFrameRateThreshold=" + this.getFrameRateThreshold() + ", mQpTables=" + this.getQpTables() + ")";
        }

        /**
         * Stores a coefficient range and a bit-rate range for one slot, both read in
         * buildEncoderConfig.
         */
        public static final class CodecCoefficient {
            private final double coefficientMax;
            private final double coefficientMin;
            private final int bitRateMax;
            private final int bitRateMin;

            public CodecCoefficient(double coefficientMax, double coefficientMin, int bitRateMax, int bitRateMin) {
                this.coefficientMax = coefficientMax;
                this.coefficientMin = coefficientMin;
                this.bitRateMax = bitRateMax;
                this.bitRateMin = bitRateMin;
            }

            public int getBitRateMax() {
                return bitRateMax;
            }

            public int getBitRateMin() {
                return bitRateMin;
            }

            public double getCoefficientMax() {
                return coefficientMax;
            }

            public double getCoefficientMin() {
                return coefficientMin;
            }

            @Override
            public boolean equals(final Object o) {
                if (o == this) return true;
                if (!(o instanceof CodecCoefficient)) return false;
                final CodecCoefficient other = (CodecCoefficient) o;
                // Double.compare treats NaN as equal to NaN and tells 0.0 apart from -0.0, which
                // == alone would not do.
                if (Double.compare(this.getCoefficientMax(), other.getCoefficientMax()) != 0)
                    return false;
                if (Double.compare(this.getCoefficientMin(), other.getCoefficientMin()) != 0)
                    return false;
                if (this.getBitRateMax() != other.getBitRateMax()) return false;
                if (this.getBitRateMin() != other.getBitRateMin()) return false;
                return true;
            }

            @Override
            public int hashCode() {
                final long $coefficientMax = Double.doubleToLongBits(this.getCoefficientMax());
                final long $coefficientMin = Double.doubleToLongBits(this.getCoefficientMin());
                int result = 1;
                // Each double's 64-bit pattern is folded to an int by XOR-ing its high and low
                // halves before it is mixed in.
                result = result * 59 + (int) ($coefficientMax ^ ($coefficientMax >>> 32));
                result = result * 59 + (int) ($coefficientMin ^ ($coefficientMin >>> 32));
                result = result * 59 + this.getBitRateMax();
                result = result * 59 + this.getBitRateMin();
                return result;
            }

            public String toString() {
                return "AppConfig.EncoderConfig.CodecCoefficient(mCoefficientMax=" + this.getCoefficientMax() + ", mCoefficientMin=" + this.getCoefficientMin() + ", mBitRateMax=" + this.getBitRateMax() + ", mBitRateMin=" + this.getBitRateMin() + ")";
            }
        }

        /**
         * Stores four bit-rate thresholds labelled by frame rate. For C3P slots fps30 is always 0.
         */
        public static final class FrameRateThreshold {
            private final int fps30;
            private final int fps15;
            private final int fps6;
            private final int fps3;

            public FrameRateThreshold(int fps30, int fps15, int fps6, int fps3) {
                this.fps30 = fps30;
                this.fps15 = fps15;
                this.fps6 = fps6;
                this.fps3 = fps3;
            }

            public int getFps15() {
                return fps15;
            }

            public int getFps3() {
                return fps3;
            }

            public int getFps30() {
                return fps30;
            }

            public int getFps6() {
                return fps6;
            }

            /**
             * Returns true only for a positive FPS30 threshold, so a value that is absent or
             * forced to 0 disables it. In the embedded defaults, every M2L slot has a positive
             * value.
             */
            public boolean isFps30Enabled() {
                return fps30 > 0;
            }

            @Override
            public boolean equals(final Object o) {
                if (o == this) return true;
                if (!(o instanceof FrameRateThreshold)) return false;
                final FrameRateThreshold other = (FrameRateThreshold) o;
                if (this.getFps30() != other.getFps30()) return false;
                if (this.getFps15() != other.getFps15()) return false;
                if (this.getFps6() != other.getFps6()) return false;
                if (this.getFps3() != other.getFps3()) return false;
                return true;
            }

            @Override
            public int hashCode() {
                final int PRIME = 59;
                int result = 1;
                result = result * PRIME + this.getFps30();
                result = result * PRIME + this.getFps15();
                result = result * PRIME + this.getFps6();
                result = result * PRIME + this.getFps3();
                return result;
            }

            public String toString() {
                return "AppConfig.EncoderConfig.FrameRateThreshold(mFPS30=" + this.getFps30() + ", mFPS15=" + this.getFps15() + ", mFPS6=" + this.getFps6() + ", mFPS3=" + this.getFps3() + ")";
            }
        }

        public static final class QpTables {
            private final Map<Integer, Integer> qpMapIMin30fps;
            private final Map<Integer, Integer> qpMapPMin30fps;
            private final Map<Integer, Integer> qpMapIMin60fps;
            private final Map<Integer, Integer> qpMapPMin60fps;

            public QpTables(Map<Integer, Integer> qpMapIMin30fps, Map<Integer, Integer> qpMapPMin30fps, Map<Integer, Integer> qpMapIMin60fps, Map<Integer, Integer> qpMapPMin60fps) {
                this.qpMapIMin30fps = qpMapIMin30fps;
                this.qpMapPMin30fps = qpMapPMin30fps;
                this.qpMapIMin60fps = qpMapIMin60fps;
                this.qpMapPMin60fps = qpMapPMin60fps;
            }

            public Map<Integer, Integer> getQpMapIMin30fps() {
                return qpMapIMin30fps;
            }

            public Map<Integer, Integer> getQpMapIMin60fps() {
                return qpMapIMin60fps;
            }

            public Map<Integer, Integer> getQpMapPMin30fps() {
                return qpMapPMin30fps;
            }

            public Map<Integer, Integer> getQpMapPMin60fps() {
                return qpMapPMin60fps;
            }

            /**
             * Compares the maps by content using Map.equals. Two null maps count as equal.
             */
            public boolean equals(final Object o) {
                if (o == this) return true;
                if (!(o instanceof QpTables)) return false;
                final QpTables other = (QpTables) o;
                final Object this$qpMapImin30fps = this.getQpMapIMin30fps();
                final Object other$qpMapImin30fps = other.getQpMapIMin30fps();
                if (this$qpMapImin30fps == null ? other$qpMapImin30fps != null : !this$qpMapImin30fps.equals(other$qpMapImin30fps))
                    return false;
                final Object this$qpMapPmin30fps = this.getQpMapPMin30fps();
                final Object other$qpMapPmin30fps = other.getQpMapPMin30fps();
                if (this$qpMapPmin30fps == null ? other$qpMapPmin30fps != null : !this$qpMapPmin30fps.equals(other$qpMapPmin30fps))
                    return false;
                final Object this$qpMapImin60fps = this.getQpMapIMin60fps();
                final Object other$qpMapImin60fps = other.getQpMapIMin60fps();
                if (this$qpMapImin60fps == null ? other$qpMapImin60fps != null : !this$qpMapImin60fps.equals(other$qpMapImin60fps))
                    return false;
                final Object this$qpMapPmin60fps = this.getQpMapPMin60fps();
                final Object other$qpMapPmin60fps = other.getQpMapPMin60fps();
                if (this$qpMapPmin60fps == null ? other$qpMapPmin60fps != null : !this$qpMapPmin60fps.equals(other$qpMapPmin60fps))
                    return false;
                return true;
            }

            public int hashCode() {
                final int PRIME = 59;
                int result = 1;
                final Object $qpMapImin30fps = this.getQpMapIMin30fps();
                result = result * PRIME + ($qpMapImin30fps == null ? 43 : $qpMapImin30fps.hashCode());
                final Object $qpMapPmin30fps = this.getQpMapPMin30fps();
                result = result * PRIME + ($qpMapPmin30fps == null ? 43 : $qpMapPmin30fps.hashCode());
                final Object $qpMapImin60fps = this.getQpMapIMin60fps();
                result = result * PRIME + ($qpMapImin60fps == null ? 43 : $qpMapImin60fps.hashCode());
                final Object $qpMapPmin60fps = this.getQpMapPMin60fps();
                result = result * PRIME + ($qpMapPmin60fps == null ? 43 : $qpMapPmin60fps.hashCode());
                return result;
            }

            public String toString() {
                return "AppConfig.EncoderConfig.QpTables(mQpMapImin30fps=" + this.getQpMapIMin30fps() + ", mQpMapPmin30fps=" + this.getQpMapPMin30fps() + ", mQpMapImin60fps=" + this.getQpMapIMin60fps() + ", mQpMapPmin60fps=" + this.getQpMapPMin60fps() + ")";
            }
        }
    }

    /**
     * Compares every field, including the context, the three login records and the whole encoder
     * map by content.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof AppConfig)) return false;
        final AppConfig other = (AppConfig) o;
        if (this.isConstantIdEnable() != other.isConstantIdEnable()) return false;
        if (this.isDisplayFramerate() != other.isDisplayFramerate()) return false;
        if (this.isDisplayTargetrate() != other.isDisplayTargetrate()) return false;
        if (this.isDisplayRtt() != other.isDisplayRtt()) return false;
        if (this.isSslVerify() != other.isSslVerify()) return false;
        if (this.isOpusMtuCheckEnable() != other.isOpusMtuCheckEnable()) return false;
        if (this.getOpusMinimumMtu() != other.getOpusMinimumMtu()) return false;
        if (this.isDisplayLogButton() != other.isDisplayLogButton()) return false;
        if (this.isLogcatAppend() != other.isLogcatAppend()) return false;
        if (this.isEditableEventManagerApiUrl() != other.isEditableEventManagerApiUrl()) return false;
        final Object this$context = this.getContext();
        final Object other$context = other.getContext();
        if (this$context == null ? other$context != null : !this$context.equals(other$context))
            return false;
        final Object this$initialLoginSettingData = this.getInitialLoginSettingData();
        final Object other$initialLoginSettingData = other.getInitialLoginSettingData();
        if (this$initialLoginSettingData == null ? other$initialLoginSettingData != null : !this$initialLoginSettingData.equals(other$initialLoginSettingData))
            return false;
        final Object this$initialLoginSettingDataRx = this.getInitialLoginSettingDataRx();
        final Object other$initialLoginSettingDataRx = other.getInitialLoginSettingDataRx();
        if (this$initialLoginSettingDataRx == null ? other$initialLoginSettingDataRx != null : !this$initialLoginSettingDataRx.equals(other$initialLoginSettingDataRx))
            return false;
        final Object this$initialLoginSettingDataM2L = this.getInitialLoginSettingDataM2L();
        final Object other$initialLoginSettingDataM2L = other.getInitialLoginSettingDataM2L();
        if (this$initialLoginSettingDataM2L == null ? other$initialLoginSettingDataM2L != null : !this$initialLoginSettingDataM2L.equals(other$initialLoginSettingDataM2L))
            return false;
        final Object this$caCertFilename = this.getCaCertFilename();
        final Object other$caCertFilename = other.getCaCertFilename();
        if (this$caCertFilename == null ? other$caCertFilename != null : !this$caCertFilename.equals(other$caCertFilename))
            return false;
        final Object this$logLevel = this.getLogLevel();
        final Object other$logLevel = other.getLogLevel();
        if (this$logLevel == null ? other$logLevel != null : !this$logLevel.equals(other$logLevel))
            return false;
        final Object this$logMode = this.getLogMode();
        final Object other$logMode = other.getLogMode();
        if (this$logMode == null ? other$logMode != null : !this$logMode.equals(other$logMode))
            return false;
        final Object this$eventManagerApiUrl = this.getEventManagerApiUrl();
        final Object other$eventManagerApiUrl = other.getEventManagerApiUrl();
        if (this$eventManagerApiUrl == null ? other$eventManagerApiUrl != null : !this$eventManagerApiUrl.equals(other$eventManagerApiUrl))
            return false;
        final Object this$eventManagerApiRedirectUri = this.getEventManagerApiRedirectUri();
        final Object other$eventManagerApiRedirectUri = other.getEventManagerApiRedirectUri();
        if (this$eventManagerApiRedirectUri == null ? other$eventManagerApiRedirectUri != null : !this$eventManagerApiRedirectUri.equals(other$eventManagerApiRedirectUri))
            return false;
        final Object this$imagingEdgeMembershipUnregisterUrl = this.getImagingEdgeMembershipUnregisterUrl();
        final Object other$imagingEdgeMembershipUnregisterUrl = other.getImagingEdgeMembershipUnregisterUrl();
        if (this$imagingEdgeMembershipUnregisterUrl == null ? other$imagingEdgeMembershipUnregisterUrl != null : !this$imagingEdgeMembershipUnregisterUrl.equals(other$imagingEdgeMembershipUnregisterUrl))
            return false;
        final Object this$encoderConfigMap = this.getEncoderConfigMap();
        final Object other$encoderConfigMap = other.getEncoderConfigMap();
        if (this$encoderConfigMap == null ? other$encoderConfigMap != null : !this$encoderConfigMap.equals(other$encoderConfigMap))
            return false;
        final Object this$qpTables = this.getQpTables();
        final Object other$qpTables = other.getQpTables();
        if (this$qpTables == null ? other$qpTables != null : !this$qpTables.equals(other$qpTables))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Booleans contribute 79 when true and 97 when false. Objects contribute their own hash,
        // or 43 when null, each step multiplying the running result by 59.
        result = result * PRIME + (this.isConstantIdEnable() ? 79 : 97);
        result = result * PRIME + (this.isDisplayFramerate() ? 79 : 97);
        result = result * PRIME + (this.isDisplayTargetrate() ? 79 : 97);
        result = result * PRIME + (this.isDisplayRtt() ? 79 : 97);
        result = result * PRIME + (this.isSslVerify() ? 79 : 97);
        result = result * PRIME + (this.isOpusMtuCheckEnable() ? 79 : 97);
        result = result * PRIME + this.getOpusMinimumMtu();
        result = result * PRIME + (this.isDisplayLogButton() ? 79 : 97);
        result = result * PRIME + (this.isLogcatAppend() ? 79 : 97);
        result = result * PRIME + (this.isEditableEventManagerApiUrl() ? 79 : 97);
        final Object $context = this.getContext();
        result = result * PRIME + ($context == null ? 43 : $context.hashCode());
        final Object $initialLoginSettingData = this.getInitialLoginSettingData();
        result = result * PRIME + ($initialLoginSettingData == null ? 43 : $initialLoginSettingData.hashCode());
        final Object $initialLoginSettingDataRx = this.getInitialLoginSettingDataRx();
        result = result * PRIME + ($initialLoginSettingDataRx == null ? 43 : $initialLoginSettingDataRx.hashCode());
        final Object $initialLoginSettingDataM2L = this.getInitialLoginSettingDataM2L();
        result = result * PRIME + ($initialLoginSettingDataM2L == null ? 43 : $initialLoginSettingDataM2L.hashCode());
        final Object $caCertFilename = this.getCaCertFilename();
        result = result * PRIME + ($caCertFilename == null ? 43 : $caCertFilename.hashCode());
        final Object $logLevel = this.getLogLevel();
        result = result * PRIME + ($logLevel == null ? 43 : $logLevel.hashCode());
        final Object $logMode = this.getLogMode();
        result = result * PRIME + ($logMode == null ? 43 : $logMode.hashCode());
        final Object $eventManagerApiUrl = this.getEventManagerApiUrl();
        result = result * PRIME + ($eventManagerApiUrl == null ? 43 : $eventManagerApiUrl.hashCode());
        final Object $eventManagerApiRedirectUri = this.getEventManagerApiRedirectUri();
        result = result * PRIME + ($eventManagerApiRedirectUri == null ? 43 : $eventManagerApiRedirectUri.hashCode());
        final Object $imagingEdgeMembershipUnregisterUrl = this.getImagingEdgeMembershipUnregisterUrl();
        result = result * PRIME + ($imagingEdgeMembershipUnregisterUrl == null ? 43 : $imagingEdgeMembershipUnregisterUrl.hashCode());
        final Object $encoderConfigMap = this.getEncoderConfigMap();
        result = result * PRIME + ($encoderConfigMap == null ? 43 : $encoderConfigMap.hashCode());
        final Object $qpTables = this.getQpTables();
        result = result * PRIME + ($qpTables == null ? 43 : $qpTables.hashCode());
        return result;
    }

    /**
     * Can be set by the asset file, and by the external file when the log level is not "error".
     */
    public boolean isEditableEventManagerApiUrl() {
        return this.editableEventManagerApiUrl;
    }

    /**
     * Uses the same layering as the other Event settings; the default is the URL assigned in
     * loadDefaults.
     */
    public String getImagingEdgeMembershipUnregisterUrl() {
        return this.imagingEdgeMembershipUnregisterUrl;
    }

    public String getEventManagerApiRedirectUri() {
        return this.eventManagerApiRedirectUri;
    }

    public String toString() {
        return "AppConfig(mContext=" + this.getContext() + ", mInitialLoginSettingData=" + this.getInitialLoginSettingData() + ", mInitialLoginSettingDataRx=" + this.getInitialLoginSettingDataRx() + ", mInitialLoginSettingDataM2L=" + this.getInitialLoginSettingDataM2L() + ", mConstantIDEnable=" + this.isConstantIdEnable() + ", mDisplayFramerate=" + this.isDisplayFramerate() + ", mDisplayTargetrate=" + this.isDisplayTargetrate() + ", mDisplayRTT=" + this.isDisplayRtt() + ", mSSLVerify=" + this.isSslVerify() + ", mCACertFilename=" + this.getCaCertFilename() + ", mOpusMTUCheckEnable=" + this.isOpusMtuCheckEnable() + ", mOpusMinimumMtu=" + this.getOpusMinimumMtu() + ", mDisplayLogButton=" + this.isDisplayLogButton() + ", mLogcatAppend=" + this.isLogcatAppend() + ", mLogLevel=" + this.getLogLevel() + ", mLogMode=" + this.getLogMode() + ", mEventManagerApiUrl=" + this.getEventManagerApiUrl() + ", mEventManagerApiRedirectUri=" + this.getEventManagerApiRedirectUri() + ", mIsEditableEventManagerApiUrl=" + this.isEditableEventManagerApiUrl() + ", mImagingEdgeMembershipUnregisterUrl=" + this.getImagingEdgeMembershipUnregisterUrl() + ", mEncoderConfigMap=" + this.getEncoderConfigMap() + ", mQPTables=" + this.getQpTables() + ")";
    }
}
