package app.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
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

/**
 * Sorted ids are cached per direction for the life of the process, and only for directions 0 and
 * 1.
 */
public class CameraIds {
    private CameraIds() {
    }

    /**
     * Only directions 0 and 1 are stored; any other value is ignored.
     */
    private static void cacheIds(String[] strArr, int i) {
        if (cache == null) {
            cache = new CameraIdCache();
        }
        if (i == 0) {
            CameraIdCache.setFirstIds(cache, strArr);
        } else if (i == 1) {
            CameraIdCache.setSecondIds(cache, strArr);
        }
    }

    /**
     * Null means nothing is cached for this direction, including every direction other than 0 and
     * 1, and the caller must query the camera service.
     */
    private static String[] getCachedIds(int i) {
        CameraIdCache cameraIdCache = cache;
        if (cameraIdCache != null) {
            if (i == 0) {
                return CameraIdCache.getFirstIds(cameraIdCache);
            }
            if (i == 1) {
                return CameraIdCache.getSecondIds(cameraIdCache);
            }
        }
        return null;
    }

    // Keeps one logical camera per distinct focal length, ordered by focal length, at most five.
    private static List<String> selectCameraIds(CameraManager cameraManager, int i) throws CameraAccessException {
        List<String> listCameraIds = listCameraIds(cameraManager, i);
        // External cameras (2) and lists with zero or one id skip the focal-length filter and keep
        // the order from listCameraIds.
        if (i == 2 || listCameraIds.size() <= 1) {
            return listCameraIds;
        }
        // The ids are copied before the returned list is cleared and refilled with the selection.
        List<String> arrayList = new ArrayList<>(listCameraIds);
        listCameraIds.clear();
        List<Pair<String, Double>> arrayList2 = new ArrayList<>();
        for (String str : arrayList) {
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(str);
            // Ids that report physical sub-cameras are skipped.
            if (cameraCharacteristics.getPhysicalCameraIds().size() <= 0) {
                double calculateEquivalentFocalLength = Camera2Control.calculateEquivalentFocalLength(cameraCharacteristics);
                Iterator<Pair<String, Double>> it = arrayList2.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        arrayList2.add(new Pair<>(str, Double.valueOf(calculateEquivalentFocalLength)));
                        break;
                    } else if (((Double) ((Pair) it.next()).second).doubleValue() == calculateEquivalentFocalLength) {
                        break;
                    }
                }
            }
        }
        // If every id reports physical sub-cameras, the first listed id is kept alone.
        if (arrayList2.isEmpty()) {
            listCameraIds.add((String) arrayList.get(0));
        } else {
            Collections.sort(arrayList2, new Comparator<Pair<String, Double>>() {
                @Override
                public int compare(Pair<String, Double> pair, Pair<String, Double> pair2) {
                    return ((Double) pair.second).compareTo((Double) pair2.second);
                }
            });
            for (Pair pair : arrayList2) {
                listCameraIds.add((String) pair.first);
            }
            // The cap keeps the five shortest focal lengths, as a subList view of the list.
            if (listCameraIds.size() > 5) {
                listCameraIds = listCameraIds.subList(0, 5);
            }
        }
        return listCameraIds;
    }

    /**
     * Returns the cached array when present. An empty result is never cached, so a later call
     * queries the camera service again.
     */
    public static String[] getSortedCameraIds(Context context, int i) throws CameraAccessException {
        String[] cachedIds = getCachedIds(i);
        if (cachedIds != null) {
            return cachedIds;
        }
        // A missing camera service gives an empty array, which is not cached.
        CameraManager cameraManager = (CameraManager) context.getSystemService("camera");
        if (cameraManager == null) {
            logger.error("failed to get CAMERA_SERVICE");
            return new String[0];
        }
        String[] strArr = selectCameraIds(cameraManager, i).toArray(new String[0]);
        StringBuilder sb = new StringBuilder();
        sb.append("sorted camera ids: ");
        sb.append(Arrays.toString(strArr));
        sb.append(", cameraDirection: ");
        sb.append(i);
        logger.debug(sb.toString());
        if (strArr.length > 0) {
            cacheIds(strArr, i);
        }
        return strArr;
    }

    private static class CameraIdCache {
        private String[] firstIds;
        private String[] secondIds;

        static String[] getFirstIds(CameraIdCache cameraIdCache) {
            return cameraIdCache.firstIds;
        }

        static String[] getSecondIds(CameraIdCache cameraIdCache) {
            return cameraIdCache.secondIds;
        }

        static void setFirstIds(CameraIdCache cameraIdCache, String[] strArr) {
            cameraIdCache.firstIds = strArr;
        }

        static void setSecondIds(CameraIdCache cameraIdCache, String[] strArr) {
            cameraIdCache.secondIds = strArr;
        }
    }

    /**
     * Keeps ids with the requested LENS_FACING that pass the hardware-level check, report
     * BACKWARD_COMPATIBLE (0), and offer outputs for both MediaRecorder and SurfaceTexture. The
     * order follows getCameraIdList.
     */
    private static List<String> listCameraIds(CameraManager cameraManager, int i) throws CameraAccessException {
        List<String> arrayList = new ArrayList<>();
        for (String str : cameraManager.getCameraIdList()) {
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(str);
            Integer num = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            if (num != null && num.intValue() == i) {
                Integer num2 = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                StringBuilder sb = new StringBuilder();
                sb.append("cameraId :");
                sb.append(str);
                sb.append(", hardwareLevel :");
                sb.append(num2 == null ? "null" : "not null");
                sb.append(" ,cameraDirection :");
                sb.append(i);
                logger.debug(sb.toString());
                if (num2 != null) {
                    logger.debug("cameraId :" + str + ", hardwareLevel :" + num2);
                    // Accepted levels are LIMITED (0), FULL (1), LEVEL_3 (3) and EXTERNAL (4);
                    // LEGACY (2) is skipped. A missing level does not exclude the camera.
                    if (!(num2.intValue() == 1 || num2.intValue() == 0 || num2.intValue() == 3 || num2.intValue() == 4)) {
                        continue;
                    }
                }
                // Without a capabilities array the camera is excluded. Scanning stops at the first
                // BACKWARD_COMPATIBLE entry, whether or not the stream map then passes.
                int[] iArr = (int[]) cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                if (iArr != null) {
                    int i2 = 0;
                    while (true) {
                        if (i2 >= iArr.length) {
                            break;
                        } else if (iArr[i2] == 0) {
                            StreamConfigurationMap streamConfigurationMap = (StreamConfigurationMap) cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                            if (streamConfigurationMap != null && streamConfigurationMap.getOutputSizes(MediaRecorder.class) != null && streamConfigurationMap.getOutputSizes(SurfaceTexture.class) != null) {
                                arrayList.add(str);
                            }
                            break;
                        } else {
                            i2++;
                        }
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Same filter as getSortedCameraIds, but without focal-length selection or caching.
     */
    public static String[] getCameraIds(Context context, int i) throws CameraAccessException {
        CameraManager cameraManager = (CameraManager) context.getSystemService("camera");
        if (cameraManager == null) {
            logger.error("failed to get CAMERA_SERVICE");
            return new String[0];
        }
        return listCameraIds(cameraManager, i).toArray(new String[0]);
    }

    /**
     * Checks only LENS_FACING, without the hardware-level or capability filters used by
     * getCameraIds.
     */
    public static boolean hasCameraFacing(Context context, int i) throws CameraAccessException {
        CameraManager cameraManager = (CameraManager) context.getSystemService("camera");
        if (cameraManager == null) {
            logger.error("failed to get CAMERA_SERVICE");
            return false;
        }
        for (String str : cameraManager.getCameraIdList()) {
            if (cameraManager.getCameraCharacteristics(str).get(CameraCharacteristics.LENS_FACING).intValue() == i) {
                return true;
            }
        }
        return false;
    }

    private static final Logger2 logger = LoggerFactory.getLogger(CameraIds.class);
    private static CameraIdCache cache = null;
}
