/*
 * Lists camera2 ids for one lens direction that can serve both preview and recording.
 * listCameraIds filters the CameraManager list by facing, hardware level and the
 * backward-compatible capability with MediaRecorder and SurfaceTexture output sizes.
 * selectCameraIds then reduces front and back lists to one id per equivalent focal length.
 * getSortedCameraIds returns that result and stores nonempty front and back arrays in a static
 * cache, so later calls for those directions return the same array without querying CameraManager;
 * getCameraIds and hasCameraFacing bypass both the cache and the focal-length step.
 */
package app.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import logging.Logger2;
import logging.LoggerFactory;

public class CameraIds {
    private CameraIds() {
    }

    /**
     * Creates the cache on first use. Front ids go to firstIds and back ids to secondIds, while
     * any other direction, such as external, is not stored.
     */
    private static void cacheIds(String[] cameraIds, int cameraDirection) {
        if (cache == null) {
            cache = new CameraIdCache();
        }
        if (cameraDirection == CameraMetadata.LENS_FACING_FRONT) {
            CameraIdCache.setFirstIds(cache, cameraIds);
        } else if (cameraDirection == CameraMetadata.LENS_FACING_BACK) {
            CameraIdCache.setSecondIds(cache, cameraIds);
        }
    }

    /**
     * null means nothing is cached for the direction. That is always the case for external, so
     * external ids are recomputed on every call.
     */
    private static String[] getCachedIds(int cameraDirection) {
        CameraIdCache cameraIdCache = cache;
        if (cameraIdCache != null) {
            if (cameraDirection == CameraMetadata.LENS_FACING_FRONT) {
                return CameraIdCache.getFirstIds(cameraIdCache);
            }
            if (cameraDirection == CameraMetadata.LENS_FACING_BACK) {
                return CameraIdCache.getSecondIds(cameraIdCache);
            }
        }
        return null;
    }

    // Keeps one logical camera per distinct focal length, ordered by focal length, at most five.
    private static List<String> selectCameraIds(CameraManager cameraManager, int cameraDirection) throws CameraAccessException {
        List<String> listCameraIds = listCameraIds(cameraManager, cameraDirection);
        // External lists and lists of zero or one id are returned as filtered, without
        // focal-length reduction.
        if (cameraDirection == CameraMetadata.LENS_FACING_EXTERNAL || listCameraIds.size() <= 1) {
            return listCameraIds;
        }
        // The filtered ids are copied and the original list is cleared so it can be refilled with
        // the selection.
        List<String> candidateIds = new ArrayList<>(listCameraIds);
        listCameraIds.clear();
        List<Pair<String, Double>> focalLengths = new ArrayList<>();
        for (String cameraId : candidateIds) {
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
            // Only ids whose physical camera id set is empty take part; the rest are dropped from
            // the result unless none qualifies.
            if (cameraCharacteristics.getPhysicalCameraIds().size() <= 0) {
                double focalLength = Camera2Control.calculateEquivalentFocalLength(cameraCharacteristics);
                Iterator<Pair<String, Double>> it = focalLengths.iterator();
                // The first id seen for a focal length wins, and later ones with exactly the same
                // double value are skipped. For example, ids 0 (26.0), 2 (26.0) and 3 (13.0) give
                // pairs for 0 and 3, which sort by focal length into [3, 0].
                while (true) {
                    if (!it.hasNext()) {
                        focalLengths.add(new Pair<>(cameraId, Double.valueOf(focalLength)));
                        break;
                    } else if (it.next().second.doubleValue() == focalLength) {
                        break;
                    }
                }
            }
        }
        // When no id qualified, only the first filtered id is kept, so front and back results are
        // not empty once filtering found at least one camera.
        if (focalLengths.isEmpty()) {
            listCameraIds.add(candidateIds.get(0));
        } else {
            Collections.sort(focalLengths, new Comparator<Pair<String, Double>>() {
                @Override
                public int compare(Pair<String, Double> pair1, Pair<String, Double> pair2) {
                    return pair1.second.compareTo(pair2.second);
                }
            });
            for (Pair<String, Double> pair : focalLengths) {
                listCameraIds.add(pair.first);
            }
            // The cap keeps the five shortest focal lengths; subList returns a view of the newly
            // built list.
            if (listCameraIds.size() > 5) {
                listCameraIds = listCameraIds.subList(0, 5);
            }
        }
        return listCameraIds;
    }

    /**
     * Returns the cached array when one exists. An empty result is not cached, so a later call
     * queries CameraManager again; a missing camera service also gives an empty, uncached array.
     */
    public static String[] getSortedCameraIds(Context context, int cameraDirection) throws CameraAccessException {
        String[] cachedIds = getCachedIds(cameraDirection);
        if (cachedIds != null) {
            return cachedIds;
        }
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            logger.error("failed to get CAMERA_SERVICE");
            return new String[0];
        }
        String[] sortedIds = selectCameraIds(cameraManager, cameraDirection).toArray(new String[0]);
        StringBuilder sb = new StringBuilder();
        sb.append("sorted camera ids: ");
        sb.append(Arrays.toString(sortedIds));
        sb.append(", cameraDirection: ");
        sb.append(cameraDirection);
        logger.debug(sb.toString());
        if (sortedIds.length > 0) {
            cacheIds(sortedIds, cameraDirection);
        }
        return sortedIds;
    }

    /**
     * Holds one array per direction. The static accessors take the instance explicitly, and
     * nothing here clears an array once cacheIds has set it.
     */
    private static class CameraIdCache {
        private String[] firstIds;
        private String[] secondIds;

        static String[] getFirstIds(CameraIdCache cameraIdCache) {
            return cameraIdCache.firstIds;
        }

        static String[] getSecondIds(CameraIdCache cameraIdCache) {
            return cameraIdCache.secondIds;
        }

        static void setFirstIds(CameraIdCache cameraIdCache, String[] cameraIds) {
            cameraIdCache.firstIds = cameraIds;
        }

        static void setSecondIds(CameraIdCache cameraIdCache, String[] cameraIds) {
            cameraIdCache.secondIds = cameraIds;
        }
    }

    /**
     * Keeps CameraManager order. A camera facing cameraDirection passes when it lists
     * BACKWARD_COMPATIBLE among its capabilities and offers both MediaRecorder and SurfaceTexture
     * output sizes; a null capability array excludes it.
     */
    private static List<String> listCameraIds(CameraManager cameraManager, int cameraDirection) throws CameraAccessException {
        List<String> cameraIds = new ArrayList<>();
        for (String cameraId : cameraManager.getCameraIdList()) {
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            if (lensFacing != null && lensFacing.intValue() == cameraDirection) {
                Integer hardwareLevel = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                StringBuilder sb = new StringBuilder();
                sb.append("cameraId :");
                sb.append(cameraId);
                sb.append(", hardwareLevel :");
                sb.append(hardwareLevel == null ? "null" : "not null");
                sb.append(" ,cameraDirection :");
                sb.append(cameraDirection);
                logger.debug(sb.toString());
                // A null hardware level skips this check instead of rejecting the camera; levels
                // other than FULL, LIMITED, LEVEL_3 and EXTERNAL, such as LEGACY, are skipped by
                // continue.
                if (hardwareLevel != null) {
                    logger.debug("cameraId :" + cameraId + ", hardwareLevel :" + hardwareLevel);
                    if (!(hardwareLevel.intValue() == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL || hardwareLevel.intValue() == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED || hardwareLevel.intValue() == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3 || hardwareLevel.intValue() == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL)) {
                        continue;
                    }
                }
                int[] capabilities = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                if (capabilities != null) {
                    int i = 0;
                    while (true) {
                        if (i >= capabilities.length) {
                            break;
                        } else if (capabilities[i] == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) {
                            StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                            if (streamConfigurationMap != null && streamConfigurationMap.getOutputSizes(MediaRecorder.class) != null && streamConfigurationMap.getOutputSizes(SurfaceTexture.class) != null) {
                                cameraIds.add(cameraId);
                            }
                            // The loop ends at the first BACKWARD_COMPATIBLE entry, whether or not
                            // the stream map checks passed.
                            break;
                        } else {
                            i++;
                        }
                    }
                }
            }
        }
        return cameraIds;
    }

    /**
     * Applies the same eligibility filter as getSortedCameraIds, but without focal-length
     * reduction or caching, so every qualifying id is returned on each call.
     */
    public static String[] getCameraIds(Context context, int cameraDirection) throws CameraAccessException {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            logger.error("failed to get CAMERA_SERVICE");
            return new String[0];
        }
        return listCameraIds(cameraManager, cameraDirection).toArray(new String[0]);
    }

    /**
     * Checks only lens facing, without the hardware level, capability or output size filters, so
     * it can return true when getCameraIds returns no ids.
     */
    public static boolean hasCameraFacing(Context context, int cameraDirection) throws CameraAccessException {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            logger.error("failed to get CAMERA_SERVICE");
            return false;
        }
        for (String cameraId : cameraManager.getCameraIdList()) {
            if (cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING).intValue() == cameraDirection) {
                return true;
            }
        }
        return false;
    }

    private static final Logger2 logger = LoggerFactory.getLogger(CameraIds.class);
    /**
     * Static and shared by all callers; null until the first nonempty front or back result is
     * cached.
     */
    private static CameraIdCache cache = null;
}
