/*
 * Reads the per-lens camera capability maps cached in GlobalDataStore for the rear and front
 * cameras. getCameraCapability returns a cached map only when the stored camera2 flag matches
 * CodecSupport.isCamera2 for that facing, so data gathered under the other camera API is ignored.
 * hasAllCameraCapability checks that both maps exist. Where CameraCounter finds lenses, it also
 * checks that each map has at least as many entries as lenses and that its data came from camera2
 * whenever camera2 is in use.
 */
package jp.co.draratro.promobile.zero.common.data.classes;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;

import app.camera.CameraCounter;

import app.util.CodecSupport;

import appconfig.GlobalDataStore;

import java.util.Map;

/**
 * カメラ情報を収集
 */
public class CameraCapabilityDataCollector {
    private CameraCapabilityDataCollector() {
        // NOP
    }

    /**
     * Camera Capability からレンズ毎の各種カメラパラメータ一覧を返す
     *
     * @param cameraFacing カメラ向き(1:背面, 0:前面)
     * @return レンズ毎のカメラ能力. 該当しない場合はnull
     */
    public static Map<CameraParam.LensMode, CameraCapabilityData> getCameraCapability(int cameraFacing) {
        // Stays null for any facing other than back or front, or when the camera2 flags differ.
        Map<CameraParam.LensMode, CameraCapabilityData> cameraCapabilityMap = null;

        // CameraCharacteristics.LENS_FACING_BACK is 1 and LENS_FACING_FRONT is 0, matching the
        // documented argument values.
        if (cameraFacing == CameraCharacteristics.LENS_FACING_BACK) {
            // 背面カメラの場合

            if (CodecSupport.isCamera2(cameraFacing) == (boolean) GlobalDataStore.getGlobalData(
                    Key.REAR_CAMERA_CAPABILITY_IS_CAMERA2, false)) {
                // Unchecked cast; the result is still null if nothing was cached under the key.
                cameraCapabilityMap = (Map<CameraParam.LensMode, CameraCapabilityData>) GlobalDataStore
                        .getGlobalData(Key.REAR_CAMERA_CAPABILITY, null);
            }
        } else if (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            // 前面カメラの場合
            if (CodecSupport.isCamera2(cameraFacing) == (boolean) GlobalDataStore.getGlobalData(
                    Key.FRONT_CAMERA_CAPABILITY_IS_CAMERA2, false)) {
                cameraCapabilityMap = (Map<CameraParam.LensMode, CameraCapabilityData>) GlobalDataStore
                        .getGlobalData(Key.FRONT_CAMERA_CAPABILITY, null);
            }
        }
        return cameraCapabilityMap;
    }

    /**
     * 必要な CAMAERA CAPABILITY がすべてそろったかどうかチェック.
     *
     * @param context コンテキスト
     * @return boolean 必要な CAPABILITY すべてが設定済みかどうか
     */
    public static boolean hasAllCameraCapability(Context context) {
        // 背面データの存否
        Map<?, ?> rearCamera = (Map<?, ?>) GlobalDataStore.getGlobalData(Key.REAR_CAMERA_CAPABILITY, null);
        if (rearCamera == null) {
            return false;
        }
        // 実レンズの数
        int numRears = CameraCounter.countCameras(context, CameraCharacteristics.LENS_FACING_BACK);
        // レンズが存在するのに、capability に不足があるケース
        // または実装が camera2 なのに背面データが camera2 由来でないケース
        if (numRears > 0 && (!((boolean) GlobalDataStore.getGlobalData(Key.REAR_CAMERA_CAPABILITY_IS_CAMERA2, Boolean.FALSE)) && CodecSupport.isCamera2(CameraCharacteristics.LENS_FACING_BACK)
                || rearCamera.size() < numRears)) {
            // && binds tighter than ||, so this reads numRears > 0 && ((stored flag false &&
            // camera2 in use) || too few entries). For example, 3 rear lenses with 2 map entries
            // returns false, while 0 lenses skips both checks.
            return false;
        }

        // 前面データの存否
        Map<?, ?> frontCamera = (Map<?, ?>) GlobalDataStore.getGlobalData(Key.FRONT_CAMERA_CAPABILITY, null);
        if (frontCamera == null) {
            return false;
        }
        // 実レンズの数
        int numFronts = CameraCounter.countCameras(context, CameraCharacteristics.LENS_FACING_FRONT);
        // レンズが存在するのに、capability に不足があるケース
        // または実装が camera2 なのに前面データが camera2 由来でないケース
        if (numFronts > 0 && (!((boolean) GlobalDataStore.getGlobalData(Key.FRONT_CAMERA_CAPABILITY_IS_CAMERA2, Boolean.FALSE)) && CodecSupport.isCamera2(CameraCharacteristics.LENS_FACING_FRONT)
                || frontCamera.size() < numFronts)) {
            return false;
        }

        return true;
    }
}
