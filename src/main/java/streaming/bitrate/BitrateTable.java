/*
 * Builds a nested lookup of bitrate ranges, keyed by video codec, then resolution, then frame
 * rate, for the current connect destination, together with the codec, resolution and frame-rate
 * lists that shape it. The two public table getters read the H.264 and H.265 low flags from the
 * stored encoder characteristic data and pass them to buildTable. buildTable first creates an
 * empty frame-rate map for each codec from getSupportedCodecs and each resolution from
 * getResolutions, then fills those maps according to the destination. The fill methods only write
 * into maps that already exist, so the codec and resolution lists decide which cells a caller can
 * look up. Every method rereads the destination and global settings on each call, and the class
 * keeps no state besides its logger.
 */
package streaming.bitrate;

import app.util.CodecSupport;
import app.util.FrameRateConverter;
import app.util.StringUtils;
import app.login.LoginConfig;
import appconfig.GlobalDataStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.draratro.promobile.streamingsdk.StmtBitrateRange;
import jp.co.draratro.promobile.streamingsdk.StmtConstants.FrameRate;
import jp.co.draratro.promobile.streamingsdk.StmtConstants.Resolution;
import jp.co.draratro.promobile.streamingsdk.StmtConstants.VideoCodec;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam.Destination;
import jp.co.draratro.promobile.zero.common.data.classes.EncoderCharacteristicData;
import jp.co.draratro.promobile.zero.common.data.classes.Key;

import logging.AppLogger;
import logging.AppLoggerFactory;

/**
 * All members are static, and each table call builds new HashMaps and range objects, so a caller
 * that edits one returned table does not change what later calls return.
 */
public class BitrateTable {
    /**
     * Only getSupportedCodecs writes to this logger, when M2_LIVE is selected on a device without
     * H.265 support.
     */
    private static final AppLogger log = AppLoggerFactory.getLogger(BitrateTable.class);

    /**
     * Builds the table with storePath false. In the High set, 640x360 and 960x540 at the 25 to 30
     * fps entries then get ranges whose second and third arguments are equal, e.g. (3000, 3000)
     * rather than the (3000, 4000) that getBitrateTableWithFlag gives.
     */
    public static Map<VideoCodec, Map<Resolution, Map<FrameRate, StmtBitrateRange>>> getBitrateTable() {
        // When nothing is stored under this key, a newly constructed EncoderCharacteristicData is
        // used instead, and the low flags come from that object.
        EncoderCharacteristicData data = GlobalDataStore.getGlobalData(Key.ENCODER_CHARACTERISTIC_DATA, new EncoderCharacteristicData());
        boolean lowH264 = data.isLowH264();
        boolean lowH265 = data.isLowH265();
        return buildTable(lowH264, lowH265, false);
    }

    /**
     * storePath is read only by the High branch of fillCodecTable; the M2_LIVE path never receives
     * it.
     */
    private static Map<VideoCodec, Map<Resolution, Map<FrameRate, StmtBitrateRange>>> buildTable(boolean lowH264, boolean lowH265, boolean storePath) {
        Map<VideoCodec, Map<Resolution, Map<FrameRate, StmtBitrateRange>>> dataTable = new HashMap<>();

        // Every codec and resolution pair gets an empty frame-rate map here. The fill methods skip
        // any map they cannot find, so a size missing from getResolutions receives no entries even
        // though fill code for it exists. For example, 1920x1080 is skipped when the target
        // resolution is "1280x720".
        List<VideoCodec> codecList = getSupportedCodecs();
        List<Resolution> areaList = getResolutions();
        for (VideoCodec codec : codecList) {
            Map<Resolution, Map<FrameRate, StmtBitrateRange>> areapMap = new HashMap<>();
            for (Resolution size : areaList) {
                areapMap.put(size, new HashMap<FrameRate, StmtBitrateRange>());
            }
            dataTable.put(codec, areapMap);
        }

        // getSupportedCodecs and getResolutions already switched on this same destination above,
        // so all three switches see the same case as long as the stored destination does not
        // change between the reads.
        Destination destination = LoginConfig.getConnectDestination();
        switch (destination) {
            case RX_STATION:
            case C3_PORTAL:
                fillCodecTables(lowH264, lowH265, storePath, dataTable);
                break;
            case M2_LIVE:
                fillDestinationTable(lowH264, lowH265, dataTable);
                break;
            // Any other destination keeps the skeleton unfilled, but getSupportedCodecs returns no
            // codecs there, so the returned outer map is empty.
            default:
                break;
        }
        return dataTable;
    }


    /**
     * Writes fixed ranges into one codec's resolution maps. isLow picks the Low or High set, and
     * the stored target frame rate picks the 30 fps set or the higher-rate set. storePath, in the
     * High set only, picks between two range variants for 640x360 and 960x540. put replaces any
     * entry already held for the same frame rate.
     */
    private static void fillCodecTable(boolean isLow, VideoCodec codec, boolean storePath, Map<VideoCodec, Map<Resolution, Map<FrameRate, StmtBitrateRange>>> table) {
        Map<Resolution, Map<FrameRate, StmtBitrateRange>> codecTable = table.get(codec);
        // The codec is absent when getSupportedCodecs left it out, for example H.265 on an
        // unsupported device or with H265_ENABLE false; the call then does nothing.
        if (codecTable == null) {
            return;
        }

        // Uses the same 30.1 threshold as getFrameRates. The 30.0 default or a 29.97 target gives
        // true, and a 50, 59.94 or 60 target gives false.
        boolean is30FPS = (boolean) (GlobalDataStore.getGlobalData(Key.TARGET_FRAME_RATE, 30.0f) < 30.1f);

        // Each resolution below is looked up separately, and a null map means getResolutions did
        // not offer that size.
        if (isLow) {
            // Low
            // 640x360
            Map<FrameRate, StmtBitrateRange> bitrateLimit = codecTable.get(Resolution.SIZE_640x360);
            if (bitrateLimit != null) {
                // Up to 30 fps, all five rates from 23.98 to 30 get entries. Above 30 fps, only
                // 25, 29.97 and 30 are kept for this size, which are the half-rate partners that
                // getFrameRates pairs with a 50, 59.94 or 60 target.
                if (is30FPS) {
                    bitrateLimit.put(FrameRate.FRAME_RATE_2398, new StmtBitrateRange(true, 2000, 3000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_24, new StmtBitrateRange(true, 2000, 3000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 2000, 3000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 2000, 3000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 2000, 3000, 1000));
                } else {
                    bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 2000, 3000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 2000, 3000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 2000, 3000, 1000));
                }
            }
            // 960x540
            bitrateLimit = codecTable.get(Resolution.SIZE_960x540);
            if (bitrateLimit != null) {
                if (is30FPS) {
                    bitrateLimit.put(FrameRate.FRAME_RATE_2398, new StmtBitrateRange(true, 3000, 4000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_24, new StmtBitrateRange(true, 3000, 4000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 3000, 4000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 3000, 4000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 3000, 4000, 1000));
                } else {
                    // In the higher-rate set, only 960x540 and 1280x720 get 50, 59.94 and 60
                    // entries. At 640x360 and 1920x1080, a lookup of the full target rate returns
                    // null, and only the half rate is present.
                    bitrateLimit.put(FrameRate.FRAME_RATE_50, new StmtBitrateRange(true, 4000, 6000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_5994, new StmtBitrateRange(true, 4000, 6000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_60, new StmtBitrateRange(true, 4000, 6000, 1000));

                    bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 3000, 4000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 3000, 4000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 3000, 4000, 1000));
                }
            }
            // 1280x720
            bitrateLimit = codecTable.get(Resolution.SIZE_1280x720);
            if (bitrateLimit != null) {
                if (is30FPS) {
                    bitrateLimit.put(FrameRate.FRAME_RATE_2398, new StmtBitrateRange(true, 4000, 6000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_24, new StmtBitrateRange(true, 4000, 6000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 4000, 6000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 4000, 6000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 4000, 6000, 1000));
                } else {
                    // Low 1280x720 at 50 to 60 fps uses (6000, 10000), the same range the High set
                    // uses there; only the 25 to 30 fps entries differ between the two sets.
                    bitrateLimit.put(FrameRate.FRAME_RATE_50, new StmtBitrateRange(true, 6000, 10000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_5994, new StmtBitrateRange(true, 6000, 10000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_60, new StmtBitrateRange(true, 6000, 10000, 1000));

                    bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 4000, 6000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 4000, 6000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 4000, 6000, 1000));
                }
            }
            // 1920x1080
            bitrateLimit = codecTable.get(Resolution.SIZE_1920x1080);
            if (bitrateLimit != null) {
                if (is30FPS) {
                    bitrateLimit.put(FrameRate.FRAME_RATE_2398, new StmtBitrateRange(true, 6000, 10000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_24, new StmtBitrateRange(true, 6000, 10000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 6000, 10000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 6000, 10000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 6000, 10000, 1000));
                } else {
                    bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 6000, 10000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 6000, 10000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 6000, 10000, 1000));
                }
            }
        } else {
            // High
            // 640x360
            Map<FrameRate, StmtBitrateRange> bitrateLimit = codecTable.get(Resolution.SIZE_640x360);
            // In the High set at 640x360, storePath decides whether the range is (3000, 4000) or
            // the equal-valued (3000, 3000), for both frame-rate sets.
            if (bitrateLimit != null) {
                if (is30FPS) {
                    // For example, getBitrateTableWithFlag stores (true, 3000, 4000, 1000) for
                    // 640x360 at 29.97 fps, while getBitrateTable stores (true, 3000, 3000, 1000).
                    if (storePath) {
                        bitrateLimit.put(FrameRate.FRAME_RATE_2398, new StmtBitrateRange(true, 3000, 4000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_24, new StmtBitrateRange(true, 3000, 4000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 3000, 4000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 3000, 4000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 3000, 4000, 1000));
                    } else {
                        bitrateLimit.put(FrameRate.FRAME_RATE_2398, new StmtBitrateRange(true, 3000, 3000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_24, new StmtBitrateRange(true, 3000, 3000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 3000, 3000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 3000, 3000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 3000, 3000, 1000));
                    }

                } else {
                    if (storePath) {
                        bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 3000, 4000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 3000, 4000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 3000, 4000, 1000));
                    } else {
                        bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 3000, 3000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 3000, 3000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 3000, 3000, 1000));
                    }
                }
            }
            // 960x540
            bitrateLimit = codecTable.get(Resolution.SIZE_960x540);
            if (bitrateLimit != null) {
                if (is30FPS) {
                    if (storePath) {
                        bitrateLimit.put(FrameRate.FRAME_RATE_2398, new StmtBitrateRange(true, 4000, 5000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_24, new StmtBitrateRange(true, 4000, 5000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 4000, 5000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 4000, 5000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 4000, 5000, 1000));
                    } else {
                        bitrateLimit.put(FrameRate.FRAME_RATE_2398, new StmtBitrateRange(true, 4000, 4000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_24, new StmtBitrateRange(true, 4000, 4000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 4000, 4000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 4000, 4000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 4000, 4000, 1000));
                    }
                } else {
                    // The 50 to 60 fps entries at 960x540 are the same whichever storePath is
                    // given; only the 25 to 30 fps entries after them depend on it.
                    bitrateLimit.put(FrameRate.FRAME_RATE_50, new StmtBitrateRange(true, 5000, 6000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_5994, new StmtBitrateRange(true, 5000, 6000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_60, new StmtBitrateRange(true, 5000, 6000, 1000));

                    if (storePath) {
                        bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 4000, 5000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 4000, 5000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 4000, 5000, 1000));
                    } else {
                        bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 4000, 4000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 4000, 4000, 1000));
                        bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 4000, 4000, 1000));
                    }
                }
            }
            // 1280x720
            bitrateLimit = codecTable.get(Resolution.SIZE_1280x720);
            // From 1280x720 upward, the High set no longer looks at storePath, so both public
            // getters return identical ranges for these sizes.
            if (bitrateLimit != null) {
                if (is30FPS) {
                    bitrateLimit.put(FrameRate.FRAME_RATE_2398, new StmtBitrateRange(true, 5000, 6000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_24, new StmtBitrateRange(true, 5000, 6000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 5000, 6000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 5000, 6000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 5000, 6000, 1000));
                } else {
                    bitrateLimit.put(FrameRate.FRAME_RATE_50, new StmtBitrateRange(true, 6000, 10000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_5994, new StmtBitrateRange(true, 6000, 10000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_60, new StmtBitrateRange(true, 6000, 10000, 1000));

                    bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 5000, 6000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 5000, 6000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 5000, 6000, 1000));
                }
            }
            // 1920x1080
            bitrateLimit = codecTable.get(Resolution.SIZE_1920x1080);
            // 1920x1080 uses (6000, 10000) in both the Low and High sets at every listed rate;
            // is30FPS only changes which rates get entries.
            if (bitrateLimit != null) {
                if (is30FPS) {
                    bitrateLimit.put(FrameRate.FRAME_RATE_2398, new StmtBitrateRange(true, 6000, 10000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_24, new StmtBitrateRange(true, 6000, 10000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 6000, 10000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 6000, 10000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 6000, 10000, 1000));
                } else {
                    bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 6000, 10000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 6000, 10000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 6000, 10000, 1000));
                }
            }
        }
    }

    /**
     * Each codec is filled with its own low flag, and each call touches only its own codec's maps,
     * so the order of the two calls does not change the result.
     */
    private static void fillCodecTables(boolean lowH264, boolean lowH265, boolean storePath, Map<VideoCodec, Map<Resolution, Map<FrameRate, StmtBitrateRange>>> table) {
        fillCodecTable(lowH264, VideoCodec.CODEC_H264, storePath, table);
        fillCodecTable(lowH265, VideoCodec.CODEC_H265, storePath, table);
    }

    /**
     * Fills only the H.265 maps, at 1280x720 and 1920x1080, with all six rates from 25 to 60
     * whatever the target frame rate is. getSupportedCodecs returns only H.265 for M2_LIVE, so no
     * other codec map exists here anyway.
     */
    private static void fillDestinationTable(boolean lowH264, boolean lowH265, Map<VideoCodec, Map<Resolution, Map<FrameRate, StmtBitrateRange>>> table) {
        if (lowH265) {
            // Low
            Map<Resolution, Map<FrameRate, StmtBitrateRange>> codecTable = table.get(VideoCodec.CODEC_H265);
            if (codecTable != null) {
                // 1280x720
                Map<FrameRate, StmtBitrateRange> bitrateLimit = codecTable.get(Resolution.SIZE_1280x720);
                if (bitrateLimit != null) {
                    bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 3000, 16000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 3000, 16000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 3000, 16000, 1000));
                    // At 1280x720, the 50 to 60 fps entries start at 5000 rather than 3000, and
                    // all six rates share the third argument 16000; 1920x1080 below follows the
                    // same pattern with 4000/6000 and 20000.
                    bitrateLimit.put(FrameRate.FRAME_RATE_50, new StmtBitrateRange(true, 5000, 16000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_5994, new StmtBitrateRange(true, 5000, 16000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_60, new StmtBitrateRange(true, 5000, 16000, 1000));
                }
                // 1920x1080
                bitrateLimit = codecTable.get(Resolution.SIZE_1920x1080);
                if (bitrateLimit != null) {
                    bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 4000, 20000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 4000, 20000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 4000, 20000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_50, new StmtBitrateRange(true, 6000, 20000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_5994, new StmtBitrateRange(true, 6000, 20000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_60, new StmtBitrateRange(true, 6000, 20000, 1000));
                }
            }
        } else {
            // High
            Map<Resolution, Map<FrameRate, StmtBitrateRange>> codecTable = table.get(VideoCodec.CODEC_H265);
            if (codecTable != null) {
                // 1280x720
                Map<FrameRate, StmtBitrateRange> bitrateLimit = codecTable.get(Resolution.SIZE_1280x720);
                if (bitrateLimit != null) {
                    bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 3000, 16000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 3000, 16000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 3000, 16000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_50, new StmtBitrateRange(true, 5000, 16000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_5994, new StmtBitrateRange(true, 5000, 16000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_60, new StmtBitrateRange(true, 5000, 16000, 1000));
                }
                // 1920x1080
                bitrateLimit = codecTable.get(Resolution.SIZE_1920x1080);
                if (bitrateLimit != null) {
                    bitrateLimit.put(FrameRate.FRAME_RATE_25, new StmtBitrateRange(true, 4000, 20000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_2997, new StmtBitrateRange(true, 4000, 20000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_30, new StmtBitrateRange(true, 4000, 20000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_50, new StmtBitrateRange(true, 6000, 20000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_5994, new StmtBitrateRange(true, 6000, 20000, 1000));
                    bitrateLimit.put(FrameRate.FRAME_RATE_60, new StmtBitrateRange(true, 6000, 20000, 1000));
                }
            }
        }
    }

    /**
     * This list both decides which codec maps buildTable creates and is returned to callers as is.
     */
    public static List<VideoCodec> getSupportedCodecs() {
        List<VideoCodec> codecList = new ArrayList<>();
        Destination destination = LoginConfig.getConnectDestination();
        switch (destination) {
            case C3_PORTAL:
            case RX_STATION:
                codecList.add(VideoCodec.CODEC_H264);
                // H.265 is added only when the device check passes and the stored H265_ENABLE flag
                // is true; an unset flag counts as true.
                if (CodecSupport.isH265Supported() &&
                        GlobalDataStore.getBoolean(Key.H265_ENABLE, true)) {
                    codecList.add(VideoCodec.CODEC_H265);
                }
                break;
            // H.265 is added even when the device does not support it; the check below only logs,
            // so callers still receive a list holding H.265 alone.
            case M2_LIVE:
                // H.265 ONLY
                codecList.add(VideoCodec.CODEC_H265);
                if (!CodecSupport.isH265Supported()) {
                    log.write("Not supported H265.");
                }
                break;
            // An unknown destination yields an empty list, and buildTable then returns an empty
            // table.
            default:
                break;
        }
        return codecList;
    }

    /**
     * Same as getBitrateTable but with storePath true, which widens the High-set ranges at 640x360
     * and 960x540 for 25 to 30 fps. For example, 960x540 at 30 fps becomes (4000, 5000) instead of
     * (4000, 4000).
     */
    public static Map<VideoCodec, Map<Resolution, Map<FrameRate, StmtBitrateRange>>> getBitrateTableWithFlag() {
        EncoderCharacteristicData data = GlobalDataStore.getGlobalData(Key.ENCODER_CHARACTERISTIC_DATA, new EncoderCharacteristicData());
        boolean lowH264 = data.isLowH264();
        boolean lowH265 = data.isLowH265();
        return buildTable(lowH264, lowH265, true);
    }

    /**
     * Lists the frame rates offered for the current destination, derived from the stored target
     * frame rate, which is 30.0 when unset.
     */
    public static List<FrameRate> getFrameRates() {
        float fps = GlobalDataStore.getGlobalData(Key.TARGET_FRAME_RATE, 30.0f);
        // The threshold test below compares the raw float, not the converted rate; the converted
        // rate is only what goes into the list.
        FrameRate sdkFPS = FrameRateConverter.toSdkFrameRate(fps);
        Destination destination = LoginConfig.getConnectDestination();
        List<FrameRate> frameList;
        switch (destination) {
            case C3_PORTAL:
            case RX_STATION:
                // For example, a 29.97 target gives a one-element list holding its converted rate.
                if (fps < 30.1f) {
                    frameList = Collections.unmodifiableList(Arrays.asList(
                            sdkFPS));
                } else {
                    // Above 30 fps, the list is the converted rate followed by its half-rate
                    // partner: 50 gives 25, 59.94 gives 29.97 and 60 gives 30.
                    FrameRate sub = null;
                    switch (sdkFPS) {
                        case FRAME_RATE_50:
                            sub = FrameRate.FRAME_RATE_25;
                            break;
                        case FRAME_RATE_5994:
                            sub = FrameRate.FRAME_RATE_2997;
                            break;
                        case FRAME_RATE_60:
                            sub = FrameRate.FRAME_RATE_30;
                            break;
                        // Any other converted rate leaves sub null, and Arrays.asList accepts
                        // null, so the returned list's second element is then null.
                        default:
                            break;
                    }
                    // The unmodifiable wrapper makes add or remove on the returned list throw
                    // UnsupportedOperationException.
                    frameList = Collections.unmodifiableList(Arrays.asList(
                            sdkFPS,
                            sub));
                }
                break;
            case M2_LIVE:
                frameList = Collections.unmodifiableList(Arrays.asList(
                        sdkFPS));
                break;
            // An unknown destination returns a new, empty and modifiable ArrayList, unlike the
            // unmodifiable lists of the other cases.
            default:
                frameList = new ArrayList<>();
                break;
        }
        return frameList;
    }

    /**
     * Lists output resolutions for the current destination, largest first; buildTable also uses
     * this list to decide which resolution maps exist.
     */
    public static List<Resolution> getResolutions() {
        // Stays unset as null by default; when StringUtils.isEmpty reports the value empty, isHD
        // remains false and the full list is chosen.
        String outRes = GlobalDataStore.getGlobalData(Key.TARGET_RESOLUTION, null);
        boolean isHD = false;
        if (!StringUtils.isEmpty(outRes)) {
            // Only the exact, case-sensitive string "1280x720" selects the HD lists; any other
            // value, such as "1920x1080", selects the lists that include 1920x1080.
            isHD = outRes.equals("1280x720");
        }

        Destination destination = LoginConfig.getConnectDestination();
        List<Resolution> outsizeList;
        switch (destination) {
            case C3_PORTAL:
            case RX_STATION:
                // With an HD target, 1920x1080 is left out, so the 1080 blocks in both fill
                // methods find no map and write nothing.
                if (isHD) {
                    outsizeList = Collections.unmodifiableList(Arrays.asList(
                            Resolution.SIZE_1280x720,
                            Resolution.SIZE_960x540,
                            Resolution.SIZE_640x360));
                } else {
                    outsizeList = Collections.unmodifiableList(Arrays.asList(
                            Resolution.SIZE_1920x1080,
                            Resolution.SIZE_1280x720,
                            Resolution.SIZE_960x540,
                            Resolution.SIZE_640x360));
                }
                break;
            case M2_LIVE:
                // M2_LIVE offers only 1280x720 and 1920x1080, the two sizes fillDestinationTable
                // fills.
                if (isHD) {
                    outsizeList = Collections.unmodifiableList(Arrays.asList(
                            Resolution.SIZE_1280x720));
                } else {
                    outsizeList = Collections.unmodifiableList(Arrays.asList(
                            Resolution.SIZE_1920x1080,
                            Resolution.SIZE_1280x720));
                }
                break;
            // An unknown destination gives an empty, modifiable list, so buildTable creates no
            // resolution maps.
            default:
                outsizeList = new ArrayList<>();
                break;
        }
        return outsizeList;
    }

}
