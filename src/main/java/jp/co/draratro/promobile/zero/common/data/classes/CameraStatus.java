/*
 * Holds the camera settings for the front and rear directions as one Serializable object. Each
 * direction has a CameraStatus2ByDirection with its flash, AF and lens choice, plus a map from
 * lens to a per-lens CameraStatus2 with zoom, white balance and EV step. The external-device
 * fields are transient and are reset together by updateExternalState. The external accessors read
 * and write the rear-direction object, so external and rear settings are the same instance. Lombok
 * @Data supplies the other accessors, and the explicit toString replaces the generated one.
 */
package jp.co.draratro.promobile.zero.common.data.classes;

import android.hardware.camera2.CameraCharacteristics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import jp.co.draratro.promobile.zero.fragment.camera.view.CameraControlViewController;

import logging.Logger2;
import logging.LoggerFactory;

import lombok.Data;
import lombok.Getter;

/**
 * カメラパラメータ状態の保持.<br/>
 * 前面と背面で設定を分けています。
 */
@Data
public class CameraStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final Logger2 log = LoggerFactory.getLogger(CameraStatus.class);

    /**
     * Settings for one facing direction. The per-lens map starts empty, so looking up a lens that
     * was never put returns null, and callers must add a CameraStatus2 before reading it.
     */
    @Data
    public static class CameraStatus2ByDirection implements Serializable {
        private static final long serialVersionUID = 1l;

        private boolean flashOn = false;
        private boolean aFMode = true;
        private CameraParam.LensMode lens = CameraParam.LensMode.LENS1;

        @Getter
        private Map<CameraParam.LensMode, CameraStatus2> cameraStatuses = new HashMap<>();
    }
    /**
     * Settings for one lens. flashOn and aFMode have no initializer and start false, unlike the
     * direction-level defaults where AF starts true.
     */
    @Data
    public static class CameraStatus2 implements Serializable {
        private static final long serialVersionUID = 1L;

        @Getter private float zoomProgress = 0f;
        @Getter private CameraParam.WhiteBalanceMode whiteBalanceMode = CameraParam.WhiteBalanceMode.AUTO;
        @Getter private int evStep = 0;

        private boolean flashOn;
        private boolean aFMode;

        private CameraControlViewController.ControlPanelMode cameraControlPanelVisibleState;

    }


    /**
     * カメラの向き（前面/背面)
     */
    private int cameraFacing = CameraCharacteristics.LENS_FACING_BACK;

    /**
     * 前面カメラ設定状態
     */
    private CameraStatus2ByDirection cameraStatusFront2 = new CameraStatus2ByDirection();

    /**
     * 背面カメラ設定状態
     */
    private CameraStatus2ByDirection cameraStatusRear2 = new CameraStatus2ByDirection();

    /**
     * 前面ズーム量格納.
     */
    private float zoomProgressFront;

    /**
     * 背面ズーム量格納.
     */
    private float zoomProgressRear;

    /**
     * Zoomコントロールパネルの表示可否 trueのときは表示、falseのときは非表示.
     */
    private boolean zoomControlPanelAvailable;

    /**
     * FLASH BACKの選択 <br/>
     * ONならtrue、OFFならfalse 前面
     */
    private boolean flashOnFront;

    /**
     * FLASH BACKの選択 <br/>
     * ONならtrue、OFFならfalse 背面
     */
    private boolean flashOnRear;

    /**
     * AFモード.
     */
    private boolean aFModeFront;

    /**
     * AFモード.
     */
    private boolean aFModeRear;

    /**
     *　カメラ設定状態
     */
    private CameraStatus2 cameraStatusFront;
    /**
     * The explicit getCameraStatusFront/Rear and setCameraStatusFront/Rear methods take the
     * accessor names Lombok would generate for these CameraStatus2 fields, so Lombok generates no
     * accessors for them and they are reached only inside the class.
     */
    private CameraStatus2 cameraStatusRear;


    /**
     * 外部接続機器の種類。未接続の場合はnull
     */
    private transient CameraParam.EXTERNAL_CONNECTION_TYPE externalCameraType = null;

    /**
     * Transient, so it is not serialized. After deserialization it is 0.0f, and the external type
     * and cameraStatusExternal2 are null, because field initializers do not run on
     * deserialization.
     */
    private transient float externalFps = 0.0f;

    private transient CameraStatus2ByDirection cameraStatusExternal2 = new CameraStatus2ByDirection();

    /**
     * 外部カメラ用には背面カメラの設定状態を返す
     */
    public CameraStatus2ByDirection getCameraStatusExternal() {
        return cameraStatusRear2;
    }

    public CameraStatus2ByDirection getCameraStatusFront() {
        return cameraStatusFront2;
    }

    public CameraStatus2ByDirection getCameraStatusRear() {
        return cameraStatusRear2;
    }

    public void setCameraStatusFront(CameraStatus2ByDirection cameraStatusFront2) {
        this.cameraStatusFront2 = cameraStatusFront2;
    }

    public void setCameraStatusRear(CameraStatus2ByDirection cameraStatusRear2) {
        this.cameraStatusRear2 = cameraStatusRear2;
    }


    @Override
    public String toString() {
        // The labels cameraStatusFront and cameraStatusRear print the by-direction objects,
        // because the getters called here return cameraStatusFront2 and cameraStatusRear2.
        return "CameraStatus(cameraFacing=" + this.getCameraFacing() + ", cameraStatusFront2=" + this.cameraStatusFront2 + ", cameraStatusRear2=" + this.cameraStatusRear2 + ", zoomProgressFront=" + this.zoomProgressFront + ", zoomProgressRear=" + this.zoomProgressRear + ", zoomControlPanelAvailable=" + this.zoomControlPanelAvailable + ", flashOnFront=" + this.flashOnFront + ", flashOnRear=" + this.flashOnRear + ", aFModeFront=" + this.aFModeFront + ", aFModeRear=" + this.aFModeRear + ", cameraStatusFront=" + this.getCameraStatusFront() + ", cameraStatusRear=" + this.getCameraStatusRear() + ", externalCameraType=" + this.getExternalCameraType() + ", externalFps=" + this.getExternalFps() + ", cameraStatusExternal2=" + this.getCameraStatusExternal2() + ")";
    }
    public void setCameraStatusExternal(CameraStatus2ByDirection cameraStatusExternal) {
        this.cameraStatusRear2 = cameraStatusExternal;
    }


    /**
     * 外部接続状態の更新
     * @param externalCameraType 選択する外部接続種別
     */
    public void updateExternalState(CameraParam.EXTERNAL_CONNECTION_TYPE externalCameraType) {
        // A null type means disconnected and is logged as "none".
        log.info("setupExternalParam external selected:" + (externalCameraType == null ? "none" : externalCameraType));

        this.externalCameraType = externalCameraType;
        // Selecting or clearing an external type also discards its fps and by-direction state, so
        // nothing carries over between devices.
        this.externalFps = 0;
        this.cameraStatusExternal2 = new CameraStatus2ByDirection();

    }
}
