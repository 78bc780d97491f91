/*
 * Tracks one camera session: it opens, switches and closes a CameraControl on a dedicated handler
 * thread, keeps per-direction and per-lens settings in a CameraStatus kept in GlobalDataStore, and
 * follows external HDMI/UVC cameras as they appear and vanish. Requests come from the view through
 * methods such as openCameraCore, switchCameraLens or reconfigurePreview, and results return
 * through cameraCallback, which updates the CameraState and reports to the CameraViewListener.
 * cameraLock guards cameraControl and controlAvailable, externalLock guards the external camera
 * list, threadLock guards the control thread, and the object monitor guards blockedInfo.
 * startCameraControlThread must run before openCameraCore, and bind and unbind add and remove the
 * availability callback.
 */
package app.camera3;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import appconfig.EvCompensation;
import appconfig.GlobalDataStore;
import app.camera.CameraControl;
import app.camera.CameraControlFactory;
import app.camera.CameraCounter;
import app.camera.CameraIds;
import app.cameraview.CameraViewListener;
import app.recorder.base.AbstractRecordingListener;
import app.util.CodecSupport;
import app.util.DisplayUtils;
import app.util.FloatUtils;

import streaming.StreamingManager;
import streaming.bitrate.BitrateTable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.draratro.promobile.streamingsdk.StmtStreamSetting;
import jp.co.draratro.promobile.streamingsdk.StmtStreamingCapability;
import jp.co.draratro.promobile.streamingsdk.StmtThumbnailSetting;
import jp.co.draratro.promobile.zero.common.data.classes.CameraParam;
import jp.co.draratro.promobile.zero.common.data.classes.CameraStatus;
import jp.co.draratro.promobile.zero.common.data.classes.Key;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * カメラのモデルクラス.
 *
 */
public class CameraModel extends AbstractRecordingListener {

    /* ロガー */
    private static final Logger2 logger = LoggerFactory.getLogger(CameraModel.class);

    /**
     * 持ち込みカメラの接続情報を保持するクラス.
     * <p>
     * ID と接続方式を保持する.
     */
    public static final class ExternalCameraInfo {
        private final String mCameraId;
        private final CameraParam.EXTERNAL_CONNECTION_TYPE mConnectionType;

        /**
         * Stored as given; neither argument is checked, and the null-aware equals and hashCode
         * below accept null fields.
         */
        public ExternalCameraInfo(String id, CameraParam.EXTERNAL_CONNECTION_TYPE type) {
            mCameraId = id;
            mConnectionType = type;
        }

        public String getCameraId() {
            return mCameraId;
        }

        public CameraParam.EXTERNAL_CONNECTION_TYPE getConnectionType() {
            return mConnectionType;
        }

        @Override
        public boolean equals(final Object o) {
            // Equality needs the same class plus equal ID and connection type, each compared
            // null-safely; the list lookups in CameraModel match on the ID string instead.
            if (o == this) return true;
            if (!(o instanceof ExternalCameraInfo)) return false;
            final ExternalCameraInfo other = (ExternalCameraInfo) o;
            final Object this$mCameraId = this.getCameraId();
            final Object other$mCameraId = other.getCameraId();
            if (this$mCameraId == null ? other$mCameraId != null : !this$mCameraId.equals(other$mCameraId))
                return false;
            final Object this$mConnectionType = this.getConnectionType();
            final Object other$mConnectionType = other.getConnectionType();
            if (this$mConnectionType == null ? other$mConnectionType != null : !this$mConnectionType.equals(other$mConnectionType))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Folds the two fields with multiplier 59 and uses 43 for a null field; with both
            // fields null the result is (1*59+43)*59+43 = 6061.
            final int PRIME = 59;
            int result = 1;
            final Object $mCameraId = this.getCameraId();
            result = result * PRIME + ($mCameraId == null ? 43 : $mCameraId.hashCode());
            final Object $mConnectionType = this.getConnectionType();
            result = result * PRIME + ($mConnectionType == null ? 43 : $mConnectionType.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "CameraModel.ExternalCameraIdInfo(mCameraId=" + this.getCameraId() + ", mExternalCameraType=" + this.getConnectionType() + ")";
        }
    }

    /**
     * 対応できない接続カメラがつながっている場合の理由.
     */
    public enum BlockedReason {
        /** 最大解像度が非サポートの場合. */
        UNSUPPORTED_MAX_RESOLUTION,
        /** フレームレートが非サポートの場合. */
        UNSUPPORTED_FRAMERATE
    }

    /**
     * 対応できない接続カメラ情報を保持するクラス.
     * <p>
     * 理由と対象となるカメラ情報(ID)を保持する.
     */
    public static final class ExternalCameraBlockedInfo {
        /**
         * The detail is a Size for UNSUPPORTED_MAX_RESOLUTION and a boxed float frame rate for
         * UNSUPPORTED_FRAMERATE, as passed by addExternalCamera.
         */
        private final BlockedReason mReason;
        private final Object mDetail;
        private final String mCameraId;

        public ExternalCameraBlockedInfo(BlockedReason reason, Object detail, String cameraId) {
            mReason = reason;
            mDetail = detail;
            mCameraId = cameraId;
        }

        public String getCameraId() {
            return mCameraId;
        }

        public Object getDetail() {
            return mDetail;
        }

        public Pair<BlockedReason, Object> toReasonDetailPair() {
            // A missing reason or detail yields null, so getBlockedInfo can report nothing even
            // while a blocked entry is held.
            if (mReason == null || mDetail == null) {
                return null;
            }
            return new Pair<>(mReason, mDetail);
        }

        public BlockedReason getReason() {
            return mReason;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof ExternalCameraBlockedInfo)) return false;
            final ExternalCameraBlockedInfo other = (ExternalCameraBlockedInfo) o;
            final Object this$mReason = this.getReason();
            final Object other$mReason = other.getReason();
            if (this$mReason == null ? other$mReason != null : !this$mReason.equals(other$mReason))
                return false;
            final Object this$mDetail = this.getDetail();
            final Object other$mDetail = other.getDetail();
            if (this$mDetail == null ? other$mDetail != null : !this$mDetail.equals(other$mDetail))
                return false;
            final Object this$mCameraId = this.getCameraId();
            final Object other$mCameraId = other.getCameraId();
            if (this$mCameraId == null ? other$mCameraId != null : !this$mCameraId.equals(other$mCameraId))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Same scheme as ExternalCameraInfo, folding reason, detail and ID in that order, with
            // 59 as multiplier and 43 for null.
            final int PRIME = 59;
            int result = 1;
            final Object $mReason = this.getReason();
            result = result * PRIME + ($mReason == null ? 43 : $mReason.hashCode());
            final Object $mDetail = this.getDetail();
            result = result * PRIME + ($mDetail == null ? 43 : $mDetail.hashCode());
            final Object $mCameraId = this.getCameraId();
            result = result * PRIME + ($mCameraId == null ? 43 : $mCameraId.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "CameraModel.ExternalCameraBlockedInfo(mReason=" + this.getReason() + ", mDetail=" + this.getDetail() + ", mCameraId=" + this.getCameraId() + ")";
        }
    }

    /**
     * setState writes these: CLOSE and OPEN from the close and open callbacks, START_PREVIEW_START
     * when startPreview hands over a texture, START_PREVIEW from onReleased or a resetting
     * onFocusChanged, START_PREVIEW_RECONFIGURE when reconfigurePreview swaps the texture.
     */
    public enum CameraState {
        /** カメラがクローズされた場合. */
        CLOSE,
        /** カメラがオープンされた場合. */
        OPEN,
        /** カメラがプレビューをスタート開始した場合. */
        START_PREVIEW_START,
        /** カメラがプレビューを含む各種設定を開始した場合. */
        START_PREVIEW,
        /** カメラがプレビューサイズを変更した場合. */
        START_PREVIEW_RECONFIGURE
    }

    /**
     * captureThumbnail, changeFlash and setAutoFocusMode act only in START_PREVIEW; the field is
     * written without a lock by whichever thread calls setState.
     */
    private CameraState state = CameraState.CLOSE;

    /**
     * スイッチ切り替え種別.
     */
    public enum SwitchType {
        /** 切替なし. */
        NONE,
        /** カメラFacingの切替. */
        FACING,
        /** カメラレンズの切替. */
        LENS
    }

    /* フラッシュON状態.  inactive:0 on:1 off:2. */
    private int flashMode = 0;

    /* エラー状態. */
    private int errorState = 0;

    // 撮影スレッド.
    private HandlerThread cameraThread;
    // 撮影スレッドハンドラ.
    private Handler cameraHandler;

    /**
     * Used for every CameraControl, CameraCounter and CameraIds query; set once in the
     * constructor.
     */
    private Context context;

    /**
     * Receives every state, error and UI notification and is dereferenced without null checks
     * throughout.
     */
    private CameraViewListener viewListener;

    /**
     * カメラ制御インタフェース.
     */
    private CameraControl cameraControl = null;

    /**
     * Set by closeCameraForSwitching and cleared by onReleased when the reopened camera reports a
     * ready preview, or by onStop; while set, updateCamera refuses new switch and refresh
     * requests.
     */
    private AtomicBoolean switching = new AtomicBoolean(false);
    /**
     * Non-null only between startSwitchingTimer and stopSwitchingTimer, which is what
     * isSwitchingTimerRunning reports.
     */
    private Timer switchTimer;
    /**
     * Target lens of a pending lens switch; NOT_SUPPORTED means no lens switch is pending, which
     * is how onReleased, isLensSwitching and isDirectionSwitching tell the two kinds of switch
     * apart.
     */
    private CameraParam.LensMode lensMode = CameraParam.LensMode.NOT_SUPPORTED;
    /**
     * Set by closeCameraForSwitching: true for a switch request, false for refreshCamera;
     * toggleCameraDirection flips the stored facing only when it is true.
     */
    private boolean autoReopen = false;

    /** カメラインスタンスロック. */
    private final Object cameraLock = new Object();

    /** スレッドインスタンスロック. */
    private Object threadLock = new Object();

    /** カメラ操作可能フラグ. true：可能 false:不可能 */
    private AtomicBoolean controlAvailable = new AtomicBoolean(false);

    /**
     * Guards every read and write of externalCameras.
     */
    private Object externalLock = new Object();

    /** 持ち込みカメラの接続情報を保持する. (ID・接続方式) */
    private List<ExternalCameraInfo> externalCameras = new LinkedList<>();

    /** フレームレート(サポート状況判定のために使用する).  */
    private List<Float> frameRates = new ArrayList<>();

    /** 拒否された持ち込みカメラ情報 (nullの場合は利用可能). */
    private ExternalCameraBlockedInfo blockedInfo;

    /**
     * Created by the first captureThumbnail and dropped in onStop, so one instance serves all
     * captures between a start and a stop.
     */
    private CameraControl.PhotoCallback thumbnailCallback;

    /** Zoom最小比率. */
    private static final float ZOOM_MIN_RATIO = 1.0f;
    /** Zoom最大進捗率. */
    private static final float ZOOM_MAX_PROGRESS = 100.0f;

    /** カメラステータス. */
    private CameraStatus cameraStatus;

    /**
     * Holds the callback of the latest setFocusArea call; that callback clears this field itself
     * when capture starts and again when it ends.
     */
    CameraControl.FocusCallback focusCallback;

    /** カメラ共通コールバック. **/
    private CameraControl.CameraControlCallback cameraCallback = new CameraControl.CameraControlCallback() {
        // Runs when the control reports the device open; setting controlAvailable under cameraLock
        // orders it against closeCamera and closeCameraForSwitching, which clear the flag under
        // the same lock.
        @Override
        public void onOpened() {
            logger.debug("onOpened");
            if (cameraControl == null) {
                logger.warn("CameraControl null");
                return;
            }
            synchronized (cameraLock) {
                controlAvailable.set(true);
            }
            setState(CameraState.OPEN);
            viewListener.onCameraOpened();
        }

        // Only the state and the listener change here; cameraControl and controlAvailable stay as
        // closeCamera or closeCameraForSwitching left them.
        @Override
        public void onClosed() {
            logger.debug("Camera has closed.");
            setState(CameraState.CLOSE);
            viewListener.onCameraClosed();
        }

        // Runs when the preview is ready: for built-in cameras it reapplies focus and flash
        // settings, then reports the preview size, finishes any pending switch and moves the state
        // to START_PREVIEW.
        @Override
        public void onReleased() {
            logger.info("onStartedPreview");
            synchronized (cameraLock) {
                logger.info("onStartedPreview : CameraControlAvailable = " + controlAvailable.get());
                // Everything is skipped when the control was closed or is mid-switch, because both
                // paths clear controlAvailable first.
                if (cameraControl != null && controlAvailable.get()) {
                    // 2: 持ち込みカメラ
                    if (getCameraDirection() != CameraCharacteristics.LENS_FACING_EXTERNAL) {
                        // The stored AF flag is applied only when the control passes the matching
                        // check, isAutoExposureLocked for auto focus and isRecording for manual
                        // focus, the same checks setAutoFocusMode uses.
                        if (isAutoFocusMode() && cameraControl.isAutoExposureLocked()) {
                            cameraControl.setAutoFocusEnabled(true);
                        } else if (!isAutoFocusMode() && cameraControl.isRecording()) {
                            cameraControl.setAutoFocusEnabled(false);
                        }
                        // Flash
                        if (cameraControl.isSceneSupported()) {
                            updateFlashMode();
                            cameraControl.setVideoStabilization(isFlashOn2());
                            cameraControl.setFocusListener(flashCallback);
                        } else {
                            resetFlashMode();
                        }
                    }
                    viewListener.onPreviewSizeChanged(
                            cameraControl.getVideoSize().getWidth(),
                            cameraControl.getVideoSize().getHeight());
                    // A finished switch is classified by the pending lensMode: after
                    // switchCameraLens(X) lensMode is X, so LENS is reported; lensMode is then
                    // reset so the next switch starts as a direction switch.
                    SwitchType switchType = SwitchType.NONE;
                    if (switching.get()) {
                        switching.set(false);
                        switchType = (lensMode != CameraParam.LensMode.NOT_SUPPORTED) ? SwitchType.LENS : SwitchType.FACING;
                        lensMode = CameraParam.LensMode.NOT_SUPPORTED;
                        // The 3-second switching timer runs only when a switch finishes while
                        // recording or streaming.
                        if (viewListener.isRecording() || viewListener.isStreaming()) {
                            startSwitchingTimer();
                        }
                    }
                    setState(CameraState.START_PREVIEW);
                    viewListener.onPreviewStarted(getCameraDirection(), cameraControl.getLocked().get(), switchType);
                }
            }
        }

        @Override
        public void onRecordingChanged(boolean byReconfig) {
            synchronized (cameraLock) {
                if (cameraControl != null && controlAvailable.get()) {
                    if (getCameraDirection() != CameraCharacteristics.LENS_FACING_EXTERNAL) {
                        logger.info("onPreparingPreview. byReconfig: " + byReconfig);
                        // Scene
                        cameraControl.setSceneMode(CameraParam.SceneMode.OFF);
                        cameraControl.setWhiteBalance(getWhiteBalanceMode2());
                        // EV
                        cameraControl.setEvCompensation(getEvStep2());
                        // Zoom
                        float focusDistance = getZoomRatio();
                        // getZoomRatio returns -1 when zoom cannot be applied (control unavailable
                        // or maximum ratio not above 1); the stored progress is then marked -1
                        // instead of setting a focus distance.
                        if (focusDistance == -1) {
                            setZoomProgress2(-1);
                        } else {
                            cameraControl.setFocusDistance(focusDistance);
                        }
                    }
                } else {
                    logger.info("onPreparingPreview NG. byReconfig: " + byReconfig);
                    return;
                }
            }
        }

        @Override
        public void onFocusChanged(boolean reset) {
            if (cameraControl == null) {
                logger.warn("CameraControl null.");
                return;
            }
            if (!reset) {
                logger.info("onReconfigurePreview not reset required camera.");
                viewListener.onPreviewStateChanged(getCameraDirection(), cameraControl.getLocked().get());
                return;
            }
            synchronized (cameraLock) {
                if (cameraControl == null || !controlAvailable.get()) {
                    logger.info("onReconfigurePreview NG");
                    return;
                }
                logger.info("onReconfigurePreview OK");
                if (getCameraDirection() != CameraCharacteristics.LENS_FACING_EXTERNAL) {
                    // The same capability checks as in onReleased decide whether the AE lock
                    // follows the stored AF mode.
                    if (isAutoFocusMode() && cameraControl.isAutoExposureLocked()) {
                        cameraControl.setAeLock(true);
                    } else if (!isAutoFocusMode() && cameraControl.isRecording()) {
                        cameraControl.setAeLock(false);
                    }
                    // Flash
                    if (cameraControl.isSceneSupported()) {
                        updateFlashMode();
                        cameraControl.setVideoStabilization(isFlashOn2());
                        cameraControl.setFocusListener(flashCallback);
                    } else {
                        resetFlashMode();
                    }
                }
                viewListener.onPreviewSizeChanged(
                        cameraControl.getVideoSize().getWidth(),
                        cameraControl.getVideoSize().getHeight());

                setState(CameraState.START_PREVIEW);
                viewListener.onPreviewStateChanged(getCameraDirection(), cameraControl.getLocked().get());
            }
        }

        @Override
        public void onError(String cameraId) {
            logger.info("onDisconnected Camera is disconnected. CameraId = " + cameraId);
            boolean isRemoved = removeExternalCamera(cameraId);
            closeCameraByError(cameraId);

            if (isRemoved) {
                // 画像サイズ等初期化.
                float defaultFrameRate = (Float) GlobalDataStore.getGlobalData(Key.FRAME_RATE, 30.0F);
                Size defaultSize = new Size(1920, 1080);
                applyStreamingCapability(defaultFrameRate, defaultSize);
                // 画像フォーマットのリセット.
                StreamingManager.resetTxStatus();
                viewListener.onCameraDisconnected();
            }
        }

        @Override
        public void onStateChanged(int errorId) {
            logger.error("Camera error has occurred. Error id = " + errorId);
            synchronized (cameraLock) {
                cameraControl = null;
            }
            setErrorState(errorId);
            viewListener.onCameraError();
        }

        @Override
        public void onFileSaved(String cameraId, int errorId) {
            if (isExternalCameraConnected() && errorId == 4) {
                return;
            }

            logger.error("Camera error has occurred. CameraId = " + cameraId + ", Error id = " + errorId);
            closeCameraByError(cameraId);
            onStateChanged(errorId);
        }

        @Override
        public boolean checkFile(String cameraId) {
            return isExternalCameraId(cameraId);
        }

        /**
         * カメラを閉じる.
         * @param cameraId カメラ識別子
         */
        private void closeCameraByError(String cameraId) {
            logger.info("closeCameraByError. CameraId = " + cameraId);
            if (cameraControl != null && isControlAvailable() && cameraId.equals(cameraControl.getCameraId())) {
                logger.info("closeCameraByError close camera.");
                closeCamera(false);
            }
        }

    };

    /** フラッシュコールバック. */
    private final CameraControl.FocusListener flashCallback = new CameraControl.FocusListener() {
        /* result is flash on(true) / off(false) */
        @Override
        public void onFocusResult(boolean result) {
            if (flashMode == 0) {
                return;
            }
            flashMode = result ? 1 : 2;
            getCurrentDirectionStatus().setFlashOn(result);
            viewListener.onFlashChanged(result);
        }
    };

    /** EVコールバック. */
    private final CameraControl.FrameListener evCallback = new CameraControl.FrameListener() {
        @Override
        public void onFrameAvailable(EvCompensation evCompensation) {
            logger.info("onSuccessEVCompensation step=" + evCompensation.getStep()
                    + ", ev=" + evCompensation.getEv());

            float roundEV = Math.round(evCompensation.getEv() * 10.0f) / 10.0f;
            String displayEv = "";
            if (roundEV == 0.0f) {
                displayEv = "\u00B10.0";
            } else if (evCompensation.getEv() > 0.0f) {
                displayEv = "+" + Float.toString(roundEV);
            } else {
                displayEv = Float.toString(roundEV);
            }
            viewListener.onEvChanged(displayEv);
        }
    };

    /**
     * カメラが使用可能/不可の通知を受け取るコールバッククラス.
     * <p>
     * カメラの使用可能/不可になった通知を受け取る.
     */
    private CameraManager.AvailabilityCallback availabilityCallback = new CameraManager.AvailabilityCallback() {

        /*
         * カメラが使用可能になった時に呼び出される.
         * Called when camera is available.
         */
        @Override
        public void onCameraAvailable(String cameraID) {
            logger.info("onCameraAvailable cameraID:" + cameraID);
            try {
                if (CameraControl.isExternalCameraId(context, cameraID)) {
                    addExternalCamera(cameraID, true);
                }
            } catch (RuntimeException e) {
                logger.error("onCameraAvailable ErrorOccurred cameraID:" + cameraID, e);
                removeExternalCamera(cameraID);
            }
        }

        /*
         * カメラが使用不可になった時に呼び出される.
         * Called when camera is unavailable.
         */
        @Override
        public void onCameraUnavailable(String cameraID) {
            logger.info("onCameraUnavailable cameraID:" + cameraID);
            // 使用中以外のカメラが外された場合はリストから削除する.
            synchronized (cameraLock) {
                if (cameraControl != null
                        && !cameraID.equals(cameraControl.getCameraId())) {
                    removeExternalCamera(cameraID);
                }
            }

            // 拒否されたカメラが切断された場合は、拒否情報をクリアして通知する.
            if (isActiveCamera(cameraID)) {
                clearBlockedInfo();
                viewListener.notifyActiveCameraChanged();
            }
        }
    };

    /**
     * コンストラクタ.
     * @param context コンテキスト.
     * @param listener カメラViewリスナー.
     */
    public CameraModel(Context context, CameraViewListener listener) {
        this.context = context;
        viewListener = listener;
        CodecSupport.initialize(context);
        loadCameraStatus();
    }

    /**
     * リストから対応している持ち込みカメラIDを抽出する.
     */
    private void initExternalCameraIds() {
        List<String> existCameras = new LinkedList<>();
        List<String> retrievedList = CameraControl.listExternalCameraIds(context);
        synchronized (externalLock) {
            if (!retrievedList.isEmpty()) {
                for (ExternalCameraInfo extCamera : externalCameras) {
                    String id = extCamera.getCameraId();
                    if (retrievedList.contains(id)) {
                        existCameras.add(id);
                        retrievedList.remove(id);
                    }
                }
                if (!retrievedList.isEmpty()) {
                    existCameras.addAll(retrievedList);
                }
            }
            // The list is cleared in every case, so the first re-added ID again meets an empty
            // list and drives frame-rate selection.
            externalCameras.clear();
        }
        // Re-adding runs outside externalLock because addExternalCamera takes that lock itself and
        // calls CameraControl; notifications are off for these re-adds.
        for (String cameraId : existCameras) {
            try {
                addExternalCamera(cameraId, false);
            } catch (RuntimeException e) {
                logger.error("initExternalCameraIds ErrorOccurred cameraID:" + cameraId, e);
                removeExternalCamera(cameraId);
            }
        }
    }

    /** Configure preview size. */
    private void configurePreviewSize(Size size) {
        // Landscape passes the screen height first, portrait the width first.
        boolean isLandscape = viewListener.isLandscape();
        Point screenSize = DisplayUtils.getRealScreenSize(context);
        if (!isLandscape) {
            cameraControl.configureOutput(screenSize.x, screenSize.y, size);
        } else {
            cameraControl.configureOutput(screenSize.y, screenSize.x, size);
        }
    }

    /** フレームレートの置き換え. */
    private boolean replaceFrameRate(float oldValue, float newValue) {
        // Replaces only the first entry exactly equal to oldValue (unboxed float comparison);
        // returns false when none matches, e.g. [30.0] with oldValue 24.0.
        boolean hasReplaced = false;
        for (int i = 0; i < frameRates.size(); i++) {
            if (frameRates.get(i) == oldValue) {
                frameRates.set(i, newValue);
                hasReplaced = true;
                break;
            }
        }
        return hasReplaced;
    }

    /**
     * 持ち込みカメラを追加する.
     * <p>
     * 撮像解像度・フレームレートのサポート状況について判定する.
     * @param cameraId The cameraId which has been available.
     * @param needNotify Whether notification [notifyExternalCameraConnected] is needed or not.
     * </p>
     */
    private void addExternalCamera(String cameraId, boolean needNotify) {
        // CameraError is occurred
        if (hasError()) {
            // While an error is stored no camera is accepted, and nothing is blocked or notified
            // either.
            logger.warn("cannot add [{}]. CameraError occurred.", cameraId);
            return;
        }

        /* 接続方式を取得. */
        CameraParam.EXTERNAL_CONNECTION_TYPE type =
                CameraControl.getConnectionType(context, cameraId, CameraCharacteristics.LENS_FACING_EXTERNAL);
        logger.info("[" + cameraId + "] connectionType=" + type);

        /* 解像度を取得. */
        Pair<Size, Size> sizes = CameraControl.getTargetSizes(context, cameraId);
        Size max = sizes.first;
        Size resolution = null;

        // Only HDMI and UVC cameras whose largest size is exactly 1280x720 or 1920x1080 get a
        // resolution; a UVC camera with max 3840x2160, or any other connection type, stays null
        // and is blocked.
        switch (type) {
            case HDMI:
            case UVC:
                if ((max.getWidth() == 1280 && max.getHeight() == 720)
                        || (max.getWidth() == 1920 && max.getHeight() == 1080)) {
                    resolution = max;
                }
                break;
            default:
                break;
        }

        // 対応する解像度がみつからない場合 -> ❶
        if (resolution == null) {
            // The blocked detail is the second size from getTargetSizes, not the size checked
            // above.
            Size maxResolution = sizes.second;
            logger.warn("Unsuppored max resolution[{}].", maxResolution);
            setBlockedInfo(BlockedReason.UNSUPPORTED_MAX_RESOLUTION, maxResolution, cameraId);

            if (needNotify) {
                viewListener.notifyCameraBlocked();
            }
            return;
        }

        // Obtain CameraInfo which has a value of FrameRate
        boolean noCameras;
        synchronized (externalLock) {
            noCameras = externalCameras.isEmpty();
        }
        // Frame rates are evaluated only for the first camera in the list; later cameras are added
        // without touching frameRates or the streaming targets.
        if (noCameras) {
            Pair<List<Float>, List<Float>> rates = CameraControl.getFloatCapabilities
                    (context, cameraId, viewListener.isLandscape(), CameraCharacteristics.LENS_FACING_EXTERNAL);
            List<Float> ura = rates.first;
            // frameRates ends up with at most one entry, the largest value of the first list:
            // [24.0, 30.0, 60.0] gives [60.0].
            frameRates.clear();

            // Acquire max FPS
            if (!ura.isEmpty()) {
                frameRates.add(getMaxFrameRate(ura));
            }

            // 適切なフレームレートが選択出来ない場合 -> ❷
            if (frameRates.size() == 0) {
                List<Float> sra = rates.second;
                if (!sra.isEmpty()) {
                    float frameRate = getMaxFrameRate(sra);
                    logger.warn("Unsuppored FrameRate[{}].", frameRate);

                    setBlockedInfo(BlockedReason.UNSUPPORTED_FRAMERATE, frameRate, cameraId);

                    if (needNotify) {
                        viewListener.notifyCameraBlocked();
                    }
                } else {
                    logger.error("Unsuppored FrameRate.");
                }
                return;
            }

            // ※※ここまで来る時点で -> ❶ -> ❷ のケースに該当しない.※※
            applyFrameRateAndSize(getTargetFrameRate(), resolution);
            StreamingManager.resetTxStatus();
        }

        // isInitialCamera is true only when this call adds to an empty list; an ID already listed
        // is not added twice.
        boolean isInitialCamera = false;
        synchronized (externalLock) {
            boolean isExistInList = false;
            for (ExternalCameraInfo extCamera : externalCameras) {
                if (extCamera.getCameraId().equals(cameraId)) {
                    isExistInList = true;
                    break;
                }
            }
            if (!isExistInList) {
                isInitialCamera = externalCameras.isEmpty();

                // ❸
                logger.info("Detected ExternalCamera. cameraID[" + cameraId + "] add to list.");
                externalCameras.add(new ExternalCameraInfo(cameraId, type));
            }
        }
        // Accepting the camera that was blocked before clears the block, whether or not it was
        // newly added.
        if (isActiveCamera(cameraId)) {
            clearBlockedInfo();

            if (needNotify) {
                viewListener.notifyActiveCameraChanged();
            }
        }

        // イベントの発行-> ❹
        if (needNotify) {
            // Only the first camera of the list triggers the connected notification; later ones
            // and the silent re-adds from initExternalCameraIds do not.
            if (isInitialCamera) {
                viewListener.notifyExternalCameraConnected();
            }
        }
    }

    /**
     * 指定したIDが、拒否された持ち込みカメラか否かを判定する.
     * @param cameraId カメラ識別子
     * @return 拒否された持ち込みカメラの場合は true
     */
    private boolean isActiveCamera(String cameraId) {
        // Locks the object monitor, the same one the synchronized blockedInfo methods use; true
        // only when a block is held for exactly this ID.
        synchronized (this) {
            return (blockedInfo != null) ? cameraId.equals(blockedInfo.getCameraId()) : false;
        }
    }

    /**
     * 指定したIDを持つ持ち込みカメラを削除する.
     * @param cameraId カメラ識別子
     * @return 削除が成功した場合は <code>true</code>、対象カメラがリストに存在しなかった場合は <code>false</code>
     */
    private boolean removeExternalCamera(String cameraId) {
        // Removes at most one entry, the first whose ID matches; the result tells onError whether
        // streaming settings must be reset.
        boolean removeDone = false;
        synchronized (externalLock) {
            ExternalCameraInfo target = null;
            for (ExternalCameraInfo id : externalCameras) {
                if (id.getCameraId().equals(cameraId)) {
                    target = id;
                    break;
                }
            }
            if (target != null) {
                externalCameras.remove(target);
                logger.info("tryToRemove ExternalCamera. cameraID[" + cameraId + "] remove from list.");
                removeDone = true;
            }
        }
        return removeDone;
    }

    /**
     * カメラの使用可不可情報のコールバック登録解除.
     */
    private void unregisterAvailabilityCallback() {
        // Counterpart of registerAvailabilityCallback; called from unbind.
        CameraControl.unregisterCameraCallback(context, availabilityCallback);
    }

    /**
     * カメラの使用可不可情報のコールバック登録.
     */
    private void registerAvailabilityCallback() {
        CameraControl.registerCameraCallback(context, availabilityCallback, null);
    }

    /**
     * 現在のカメラを閉じ、カメラの切り替えを行う.
     * @param withToggle カメラの切り替えを行う場合はtrue
     */
    private boolean updateCamera(boolean withToggle) {
        logger.info("updateCamera. withToggle[" + withToggle + "]");

        // Refuses while the control is closed or unavailable and while a switch is already
        // pending, so at most one switch runs at a time.
        if (cameraControl == null || !controlAvailable.get()) {
            logger.warn("updateCamera [FAILED][camera is not available.]");
            return false;
        }

        if (switching.get()) {
            logger.warn("updateCamera [FAILED][camera is switching.]");
            return false;
        }

        return closeCameraForSwitching(withToggle);
    }

    /**
     * FPSと解像度を適用する.
     * @param fps フレームレート
     * @param size 解像度
     */
    private void applyStreamingCapability(float fps, Size size) {
        // 要求された画像フォーマット.
        GlobalDataStore.putGlobalData(Key.TARGET_FRAME_RATE, fps);
        GlobalDataStore.putGlobalData(Key.TARGET_RESOLUTION, size.toString());

        StreamingManager.setStreamingCapability(new StmtStreamingCapability(
                BitrateTable.getSupportedCodecs(),
                BitrateTable.getResolutions(),
                BitrateTable.getFrameRates(),
                BitrateTable.getBitrateTable(),
                BitrateTable.getBitrateTableWithFlag()));
    }

    /**
     * FPSを適用する.
     * @param fps フレームレート
     */
    private void applyTargetFrameRate(float fps) {
        // 要求された画像フォーマット.
        GlobalDataStore.putGlobalData(Key.TARGET_FRAME_RATE, fps);

        // 送信可能な画像フォーマットを取得し、設定する.
        StreamingManager.setFrameRates(BitrateTable.getFrameRates());
    }

    /**
     * カメラステータスを取得.
     * @return カメラステータス
     */
    private CameraStatus.CameraStatus2ByDirection getCurrentDirectionStatus() {
        CameraStatus.CameraStatus2ByDirection curStatus = null;
        // Picks the per-direction status by getCameraDirection, so an external camera uses its own
        // status even while a built-in facing is stored; any other direction value yields null.
        int direction = getCameraDirection();
        switch (direction) {
            case CameraCharacteristics.LENS_FACING_FRONT: // front
                curStatus = cameraStatus.getCameraStatusFront();
                break;
            case CameraCharacteristics.LENS_FACING_BACK: // back
                curStatus = cameraStatus.getCameraStatusRear();
                break;
            case CameraCharacteristics.LENS_FACING_EXTERNAL: // external
                curStatus = cameraStatus.getCameraStatusExternal();
                break;
        }
        return curStatus;
    }

    /**
     * カメラレンズステータスを取得する.
     * @return カメラレンズステータス
     */
    private CameraStatus.CameraStatus2 getCurrentLensStatus() {
        CameraStatus.CameraStatus2ByDirection status = getCurrentDirectionStatus();
        Map<CameraParam.LensMode, CameraStatus.CameraStatus2> statuses = status.getCameraStatuses();
        CameraParam.LensMode mode = status.getLens();
        // Returns the entry for the direction's current lens, creating and storing a fresh
        // CameraStatus2 when that lens has none, so later setters persist in the map.
        CameraStatus.CameraStatus2 curStatus = status.getCameraStatuses().get(mode);

        // ない場合は設定して、もう一度。
        if (statuses.get(mode) == null) {
            curStatus = new CameraStatus.CameraStatus2();
            statuses.put(mode, curStatus);
        }
        return curStatus;
    }

    //<editor-fold desc="camera2!! setting & getting status">
    public void setCameraFacing(int facing) {
        cameraStatus.setCameraFacing(facing);
    }

    public int getCameraFacing() {
        return cameraStatus.getCameraFacing();
    }

    public void setExternalCameraType(CameraParam.EXTERNAL_CONNECTION_TYPE connectionType) {
        cameraStatus.setExternalCameraType(connectionType);
    }

    public CameraParam.EXTERNAL_CONNECTION_TYPE getExternalCameraType() {
        return cameraStatus.getExternalCameraType();
    }

    /**
     * Only the stored value changes; setExternalFrameRate also pushes it to streaming.
     */
    public void setExternalFps(float fps) {
        cameraStatus.setExternalFps(fps);
    }

    private int getEvStep2() {
        // EV step, white balance and zoom progress are kept per lens of the current direction.
        return getCurrentLensStatus().getEvStep();
    }

    /**
     * ズーム進捗率を設定する.
     * @param zoomProgress ズーム進捗率
     */
    public void setZoomProgress2(float zoomProgress) {
        // Stored only; zoom reaches the camera through updateZoomProgress or onRecordingChanged,
        // which convert progress with getZoomRatio. The value -1 marks progress that could not be
        // applied.
        getCurrentLensStatus().setZoomProgress(zoomProgress);
    }

    public float getZoomProgress2() {
        return getCurrentLensStatus().getZoomProgress();
    }

    public void setWhiteBalanceMode2(CameraParam.WhiteBalanceMode wbMode) {
        // The value is stored even when the control is unavailable, and onRecordingChanged applies
        // it when the next preview is prepared.
        getCurrentLensStatus().setWhiteBalanceMode(wbMode);
        if (cameraControl != null && isControlAvailable()) {
            cameraControl.setWhiteBalance(wbMode);
        } else {
            logger.info("camera control not available");
        }
    }

    public CameraParam.WhiteBalanceMode getWhiteBalanceMode2() {
        return getCurrentLensStatus().getWhiteBalanceMode();
    }

    public void setFlashOn2(boolean isOn) {
        // Flash is stored per direction, not per lens, and goes to the control through
        // setVideoStabilization whenever a control exists.
        getCurrentDirectionStatus().setFlashOn(isOn);
        if (cameraControl != null) {
            cameraControl.setVideoStabilization(isOn);
        }
    }

    public boolean isFlashOn2() {
        return getCurrentDirectionStatus().isFlashOn();
    }

    public void setLensMode(CameraParam.LensMode newMode) {
        // Decides which lens status getCurrentLensStatus returns and which lens the next
        // CameraControl is created with.
        getCurrentDirectionStatus().setLens(newMode);
    }

    public CameraParam.LensMode getLensMode() {
        return getCurrentDirectionStatus().getLens();
    }

    /**
     * カメラステータス取得.
     */
    private void loadCameraStatus() {
        // A stored instance is reused as is; only the first run builds a new one, defaulting to
        // front when the device has no back camera but at least one front camera.
        CameraStatus statusWrapper = (CameraStatus) GlobalDataStore.getGlobalData(Key.CAMERA_STATUS, null);
        if (statusWrapper != null) {
            logger.debug("loadCameraStatus status" + statusWrapper.toString());
            cameraStatus = statusWrapper;
        } else {
            //インスタンスなし → 起動初回
            cameraStatus = new CameraStatus();
            logger.debug("loadCameraStatus new status" + cameraStatus.toString());

            // バックカメラがなくフロントカメラがある場合は、フロントをデフォルトとする。(0: front, 1: back)
            if (CameraCounter.countCameras(context, CameraCharacteristics.LENS_FACING_BACK) == 0
                    && CameraCounter.countCameras(context, CameraCharacteristics.LENS_FACING_FRONT) > 0) {
                setCameraFacing(CameraCharacteristics.LENS_FACING_FRONT);
            }
        }

        // The external state is cleared on every load; onStart and openCameraCore set it again
        // from the current list.
        cameraStatus.updateExternalState(null);
    }
    /**
     * カメラステータスを永続化する.
     */
    public void saveCameraStatus() {
        logger.debug("saveCameraStatus =" + cameraStatus.toString());
        // Called from onStop after the camera is closed, so the next load restores facing, lens
        // and per-lens settings.
        GlobalDataStore.putGlobalData(Key.CAMERA_STATUS, cameraStatus);
    }
    //</editor-fold>

    /**
     * レンズ切替中かをチェックする.
     * @return レンズ切替中ならtrue
     */
    public boolean isLensSwitching() {
        // True from the switch request until onReleased; because lensMode is set only after
        // switchCamera succeeds, isDirectionSwitching briefly reports true during a lens switch.
        return switching.get() && lensMode != CameraParam.LensMode.NOT_SUPPORTED;
    }

    /**
     * オートフォーカスがサポートされているか.
     * @return true：サポートされている、false：サポートされていない
     */
    public boolean isAutoFocusSupported() {
        // Answers with cameraControl.isAutoExposureLocked(), the check applied before auto focus
        // is enabled; false with no control.
        return cameraControl != null ? cameraControl.isAutoExposureLocked() : false;
    }

    /**
     * Camera Switchingのチェック
     * @return trueならば、カメラSwitching中。
     */
    public boolean isSwitching() {
        return switching.get();
    }

    /**
     * カメラの向きが切り替え中かをチェックする.
     * @return 向きの切替中ならtrue
     */
    public boolean isDirectionSwitching() {
        return switching.get() && lensMode == CameraParam.LensMode.NOT_SUPPORTED;
    }

    /**
     * カメラのレンズを切り替える.
     * @param newLensMode レンズステータス
     */
    public boolean switchCameraLens(CameraParam.LensMode newLensMode) {
        // Returns false without setting lensMode when updateCamera refuses the request.
        logger.info("switchCameraLens");
        boolean requestSwitch = switchCamera();
        if (requestSwitch) {
            // lensMode is set only after the switch request was accepted. onReleased reads
            // it to tell a lens switch from a direction switch.
            lensMode = newLensMode;
        }
        return requestSwitch;
    }

    /**
     * カメラのFacingを切り替える.
     */
    public boolean switchCameraDirection() {
        logger.info("switchCameraDirection");
        // The new facing is chosen later by toggleCameraDirection, not here.
        return switchCamera();
    }

    /**
     * カメラ切り替えを実施する.
     */
    private boolean switchCamera() {
        logger.info("switchCamera");
        return updateCamera(true);
    }

    /**
     * カメラを再接続する.
     * @return false:再接続が行われなかった
     */
    public boolean refreshCamera() {
        logger.info("refreshCamera");
        // Closes with autoReopen false, so a following toggleCameraDirection reopens the same
        // facing.
        return updateCamera(false);
    }

    /**
     * 切り替えのためにカメラを閉じる.
     */
    private boolean closeCameraForSwitching(boolean reopen) {
        // Marks the switch and disables control before detaching the focus listener and closing
        // through setVideoMode(false), all under cameraLock, so callbacks see controlAvailable
        // false and skip their work; cameraControl is kept until the next open replaces it.
        logger.info("closeCameraForSwitching");
        synchronized (cameraLock) {
            switching.set(true);
            controlAvailable.set(false);
            autoReopen = reopen;
            if (cameraControl == null) {
                return false;
            }

            cameraControl.setFocusListener(null);
            logger.info("CameraControl closeCamera");
            cameraControl.setVideoMode(false);
        }
        return true;
    }

    /**
     * サムネイルを取得する.
     */
    public void captureThumbnail(StmtThumbnailSetting setting) {
        // One callback serves all captures: failure maps to onThumbnailFailed, and JPEG bytes are
        // wrapped into a ByteBuffer without copying; null data is dropped.
        if (thumbnailCallback == null) {
            thumbnailCallback = new CameraControl.PhotoCallback() {
                /*
                 * サムネイル取得失敗通知.
                 */
                @Override
                public void onShutter() {
                    logger.warn("Capturing thumbnail is failed.");
                    viewListener.onThumbnailFailed();
                }
                /*
                 * サムネイル取得完了通知.
                 */
                @Override
                public void onJpegReady(byte[] jpegData) {
                    if (jpegData != null) {
                        ByteBuffer buffer = ByteBuffer.wrap(jpegData);
                        viewListener.onThumbnailCaptured(buffer);
                    }
                }
            };
        }

        logger.info("captureStillImage");
        // Requests are silently ignored unless the preview is fully started; width, height and
        // quality are passed on unchanged.
        if (cameraControl != null && isControlAvailable()
                && getState() == CameraState.START_PREVIEW) {
            cameraControl.takePhoto(thumbnailCallback,
                    setting.getWidth(),
                    setting.getHeight(),
                    setting.getQuality());
        }
    }

    /**
     * 持ち込みカメラが接続されているかどうか.
     * @return boolean   true : 対応カメラが接続している   false : 対応カメラは接続していない
     */
    public boolean hasExternalCameras() {
        // Reflects the list, which can differ from isExternalCameraConnected, since that reads the
        // stored type.
        synchronized (externalLock) {
            return !externalCameras.isEmpty();
        }
    }

    /**
     * 指定したIDが保持している持ち込みカメラのIDか否か.
     * @param cameraId カメラ識別子
     * @return 持ち込みカメラの場合は true
     */
    public boolean isExternalCameraId(String cameraId) {
        // Exact string match against the listed IDs; blocked cameras are never listed, so they
        // return false.
        synchronized (externalLock) {
            for (ExternalCameraInfo extCamera : externalCameras) {
                if (extCamera.getCameraId().equals(cameraId)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** 使用中のカメラが持ち込みカメラか否か. */
    public boolean isCurrentCameraExternal() {
        return isExternalCameraId(cameraControl.getCameraId());
    }

    /** 持ち込みカメラが使用対応可能か(HDMI/UVC). */
    public boolean isExternalSupported() {
        return CameraControl.hasUvcCamera(context);
    }

    /**
     * 持ち込みカメラが装着されているかどうか.
     * @return boolean   true : 持ち込みカメラが利用可能   false : 持ち込みカメラが利用できない
     */
    public boolean isExternalCameraConnected() {
        // Reads the type stored in CameraStatus, which openCameraCore and onStart update, not the
        // live list; getCameraDirection depends on it.
        return cameraStatus.getExternalCameraType() != null;
    }

    /**
     * 先頭の持ち込みカメラの接続方式を取得する.
     * @return 接続方式. 持ち込みカメラがない場合は null
     */
    public CameraParam.EXTERNAL_CONNECTION_TYPE getExternalConnectionType() {
        CameraParam.EXTERNAL_CONNECTION_TYPE type;
        synchronized (externalLock) {
            // The first list entry decides, which after initExternalCameraIds is the longest-known
            // camera still present.
            type = !externalCameras.isEmpty() ? externalCameras.get(0).getConnectionType() : null;
        }
        return type;
    }

    /** 使用中のカメラ制御の接続方式を取得する. */
    public CameraParam.EXTERNAL_CONNECTION_TYPE getActiveConnectionType() {
        return cameraControl.getExternalConnectionType();
    }

    /**
     * カメラの向きを切り替える.
     */
    public void toggleCameraDirection() {
        // Acts only while a switch is pending; with autoReopen true it flips between back and
        // front when the target facing exists, otherwise it reopens the stored facing.
        if (!switching.get()) {
            logger.info("toggleCameraDirectionSwitching not set");
            return;
        }

        if (autoReopen) {
            final int backup = getCameraFacing();
            try {
                // 1: BACK, 0: FRONT
                if (backup == CameraCharacteristics.LENS_FACING_BACK) {
                    if (CameraIds.hasCameraFacing(context, CameraCharacteristics.LENS_FACING_FRONT)) {
                        logger.debug("toggleCameraSwitching FRONT");
                        setCameraFacing(CameraCharacteristics.LENS_FACING_FRONT);
                    }
                } else if (CameraIds.hasCameraFacing(context, CameraCharacteristics.LENS_FACING_BACK)) {
                    logger.debug("toggleCameraSwitching BACK");
                    setCameraFacing(CameraCharacteristics.LENS_FACING_BACK);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            logger.debug("toggleCameraSwitching [" + backup + " -> " + getCameraFacing() + "]");
        }

        openCameraCore();
    }

    /**
     * カメラモードを切り替える（カメラを開き直す）.
     */
    public void toggleCameraMode() {
        // Reopens with the current settings and, unlike toggleCameraDirection, does not require a
        // pending switch.
        logger.info("toggleCameraMode : CameraDirection = " + getCameraDirection());
        openCameraCore();
    }

    /**
     * カメラのレンズを切り替える.
     */
    public void changeCameraLens() {
        if (!switching.get()) {
            logger.info("changeCameraLensSwitching not set");
            return;
        }

        // Writes the pending lens into the direction status before opening, so the new control is
        // built for that lens.
        setLensMode(lensMode);
        openCameraForSwitching();
    }

    /**
     * カメラが開かれていない場合にカメラを開く.
     */
    public void openCameraIfClosed() {
        // Also reopens after onStateChanged or closeCamera has set the control to null.
        if (cameraControl == null) {
            openCameraCore();
        }
    }

    /**
     * カメラを開く.
     * <p>
     * 持ち込みカメラの接続状態に応じてカメラ種別を更新してから開く.
     * </p>
     */
    public void openCameraCore() {
        logger.info("openCameraCore Built-in facing[" + getCameraFacing()
                + "]. External selected[" + isExternalCameraConnected() + "]");

        // Needs the handler from startCameraControlThread; without it nothing opens and no
        // callback follows.
        synchronized (threadLock) {
            if (cameraHandler == null) {
                logger.warn("openCameraCore FAILED[Not ready. Camera control thread is not running.]");
                return;
            }

            // Runs once to sync the stored external type with the list: with external hardware
            // reported and a listed HDMI camera while the type is null, HDMI is stored and
            // getCameraDirection turns external; no hardware or an empty list clears a stored
            // type.
            EXTERNAL_CONNECTION_TYPE_CHECK:
            {
                CameraParam.EXTERNAL_CONNECTION_TYPE newCammera = getExternalConnectionType();

                if (CameraControl.hasExternalCamera(context) && newCammera != null) {
                    if (!isExternalCameraConnected()) {
                        // Connecting external camera.
                        setExternalCameraType(newCammera);
                        logger.info("ExternalCamera connected. facing[" + getCameraFacing() + " -> EXTERNAL].");
                    }
                } else if (isExternalCameraConnected()) {
                    // External camera is disconnected.
                    setExternalCameraType(null);
                    logger.info("ExternalCamera disconnected. facing[External -> " + getCameraFacing() + "].");
                }
            }

            // 持ち込みカメラIDリストを取得.
            List<String> externalCameras = getExternalCameraIds();

            // The direction, lens and external ID list settled above decide which control the
            // factory builds, and the EV listener is attached before startPreview.
            synchronized (cameraLock) {
                // CameraControl(カメラ操作).
                cameraControl = CameraControlFactory.createControl(
                        context, cameraCallback, getCameraDirection(), getLensMode(),
                        externalCameras, cameraHandler);
                cameraControl.setFrameListener(evCallback);

                logger.info("CameraControl openCamera");
                cameraControl.startPreview();

            }
        }
    }

    /**
     * 切り替え後のカメラを開く.
     */
    private void openCameraForSwitching() {
        synchronized (threadLock) {
            if (cameraHandler != null) {
                // 持ち込みカメラIDリストを取得.
                List<String> externalCameras = getExternalCameraIds();
                // Unlike openCameraCore, the stored external type is not re-evaluated, so the
                // direction stays what it was before the switch.
                cameraControl = CameraControlFactory.createControl(
                        context, cameraCallback, getCameraDirection(), getLensMode(),
                        externalCameras, cameraHandler);
                cameraControl.setFrameListener(evCallback);

                synchronized (cameraLock) {
                    logger.info("CameraControl openCamera");
                    cameraControl.startPreview();
                }
            } else {
                logger.warn("openCameraForSwitching FAILED[Not ready. Camera control thread is not running.]");
            }
        }
    }

    /**
     * 保持している持ち込みカメラのIDリストを取得する.
     * @return 持ち込みカメラIDリスト.
     */
    private List<String> getExternalCameraIds() {
        // Returns a separate list of IDs, so the caller can use it after externalLock is released.
        List<String> list = new LinkedList<>();
        synchronized (externalLock) {
            externalCameras.forEach(extCamera -> list.add(extCamera.getCameraId()));
            return list;
        }
    }

    /**
     * カメラを閉じる.
     * @param shouldWaitForDisconnectingCamera カメラ切断を待つか否か（同期処理か）
     */
    public void closeCamera(boolean shouldWaitForDisconnectingCamera) {
        logger.info("closeCamera [{}]", (shouldWaitForDisconnectingCamera ? "SYNC" : "ASYNC"));
        // Clears controlAvailable first so callbacks arriving during the close skip their work;
        // the argument goes to setVideoMode unchanged, true from onStop and false from the error
        // path.
        synchronized (cameraLock) {
            controlAvailable.set(false);
            if (cameraControl != null) {
                cameraControl.setFocusListener(null);

                logger.info("CameraControl closeCamera");
                cameraControl.setVideoMode(shouldWaitForDisconnectingCamera);
                cameraControl = null;
            }
        }
    }

    /**
     * プレビューを開始する.
     * @param size プレビューサイズ.
     */
    public void startPreview(Size size) {
        // The state moves to START_PREVIEW_START only when the view already has a SurfaceTexture;
        // otherwise only the output size is configured.
        logger.info("startPreview");
        synchronized (cameraLock) {
            if (cameraControl != null) {
                configurePreviewSize(size);
                SurfaceTexture surfaceTexture = viewListener.getSurfaceTexture();
                if (surfaceTexture != null) {
                    setState(CameraState.START_PREVIEW_START);
                    cameraControl.setDisplayTexture(surfaceTexture);
                }
                return;
            }
        }
    }

    /**
     * プレビューを再構築する.
     * @param previewSize プレビューサイズ.
     */
    public void reconfigurePreview(Size previewSize) {
        logger.info("reconfigurePreview size=" + previewSize);
        if (cameraControl == null) {
            logger.warn("CameraControl null.");
            return;
        }
        // Nothing is rebuilt when the control rejects the size through isSupportedSize or
        // isPreviewActive is false; the view still receives onPreviewStateChanged.
        if (!updatePreviewSize(previewSize) || !isPreviewActive()) {
            logger.info("reconfigurePreview not size change.");
            viewListener.onPreviewStateChanged(getCameraDirection(), cameraControl.getLocked().get());
            return;
        }

        synchronized (cameraLock) {
            configurePreviewSize(previewSize);
            SurfaceTexture surfaceTexture = viewListener.getSurfaceTexture();
            if (surfaceTexture != null) {
                // The focus listener is detached before the texture change. onFocusChanged
                // attaches it again when scenes are supported, and the state stays
                // START_PREVIEW_RECONFIGURE until then.
                cameraControl.setFocusListener(null);
                cameraControl.setPreviewTexture(surfaceTexture);
                setState(CameraState.START_PREVIEW_RECONFIGURE);
            }
        }
    }

    /**
     * ズーム比率を取得する.
     * @return 比率. 利用できない場合は -1.
     */
    public float getZoomRatio() {
        // Maps progress 0..100 linearly onto 1..maxRatio: progress 50 with maxRatio 5 gives
        // 50/100*(5-1)+1 = 3.0. Out-of-range progress, including the -1 marker, is logged and
        // treated as 0.
        if (!isControlAvailable()) {
            logger.info("getZoomRatio: CameraControl is not available.");
            return -1.0f;
        }
        float progress = getZoomProgress2();
        if (progress < 0.0f || ZOOM_MAX_PROGRESS < progress) {
            logger.error("zoom: progress must be between 0 and 100.");
            progress = 0.0f;
        }

        // Zoom Ratio is between 1 and maxRatio.
        float maxRatio = cameraControl.getZoomRatio();
        if (maxRatio <= ZOOM_MIN_RATIO) {
            return -1.0f;
        }
        float zoomRatio = progress / ZOOM_MAX_PROGRESS * (maxRatio - ZOOM_MIN_RATIO) + ZOOM_MIN_RATIO;
        return zoomRatio;
    }

    /**
     * ズーム進捗率を増減する（正で増加・負の場合減少）.
     * @param zoomRatio ズーム率.
     */
    public void updateZoomProgress(float zoomRatio) {
        if (cameraControl == null || !isControlAvailable()) {
            logger.info("updateZoomProgress : is not CameraControlAvailable");
            return;
        }
        // Adds the signed step and clamps to 0..100: 95 plus 10 stores 100, 3 minus 5 stores 0.
        float zoomProgress = getZoomProgress2() + zoomRatio;
        zoomProgress = (ZOOM_MAX_PROGRESS < zoomProgress) ? ZOOM_MAX_PROGRESS : zoomProgress;
        zoomProgress = (zoomProgress < 0.0f) ? 0.0f : zoomProgress;

        setZoomProgress2(zoomProgress);

        float focusDistance = getZoomRatio();
        if (focusDistance == -1) {
            setZoomProgress2(-1);
        } else {
            cameraControl.setFocusDistance(focusDistance);
        }
    }

    /**
     * プレビュー変形マトリクスを計算する.
     * @param sizeWidth viewの幅.
     * @param sizeHeight viewの高さ.
     * @param rotation デバイスの回転情報.
     */
    public void computePreviewTransform(int sizeWidth, int sizeHeight, int rotation) {
        if (!isControlAvailable()) {
            return;
        }
        final Matrix matrix = new Matrix();
        final RectF viewRect = new RectF(0, 0, sizeWidth, sizeHeight);
        final RectF bufferRect = new RectF(
                0, 0, getPreviewSize().getHeight(), getPreviewSize().getWidth());
        final float centerX = viewRect.centerX();
        final float centerY = viewRect.centerY();

        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            // 画面サイズにあわせる。
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // センターを起点として、画面を埋められるように拡縮し、回転する。
            float scale = Math.max(
                    (float) sizeHeight / getPreviewSize().getHeight(),
                    (float) sizeWidth / getPreviewSize().getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        }
    }

    /**
     * EVを設定する.
     * @param ev <code>ev</code>
     */
    public void setEvIndex(int ev) {
        // Turns a slider index 0..width into an EV step centered on zero: with range -6..6 the
        // width is 12, so index 9 gives step 3. The step is stored even when no control is
        // available.
        int evStep = ev - (getEvRangeWidth() / 2);
        getCurrentLensStatus().setEvStep(evStep);
        if (cameraControl != null && isControlAvailable()) {
            cameraControl.setEvCompensation(evStep);
            cameraControl.getEvRange();
        }
    }

    /**
     * 現在設定可能なEV（露出率）の範囲の幅を取得する.
     * @return EV範囲の幅. 利用できない場合は0、非対応の場合は-1.
     */
    public int getEvRangeWidth() {
        // 0 when no control is available and -1 when isZoomSupported reports false; otherwise
        // upper minus lower, e.g. 6 - (-6) = 12.
        if (cameraControl == null || !isControlAvailable()) {
            return 0;
        } else if (!cameraControl.isZoomSupported()) {
            return -1;
        }
        Range<Integer> evRange = cameraControl.getEvRange();
        return (evRange.getUpper() - evRange.getLower());
    }

    /**
     * カメラ制御スレッドを開始する.
     */
    public void startCameraControlThread() {
        logger.info("startCameraControlThread");
        // Must run before openCameraCore or openCameraForSwitching, which do nothing without the
        // handler created here.
        synchronized (threadLock) {
            cameraThread = new HandlerThread("CameraControlThread");
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());
        }
    }

    /**
     * カメラ制御スレッドを終了する.
     */
    public void stopCameraControlThread() {
        logger.info("stopCameraControlThread");
        HandlerThread thread;
        // The fields are cleared under threadLock so the open methods see no handler, while
        // quitSafely and join run outside the lock so those methods are not held up while the
        // thread finishes its pending messages.
        synchronized (threadLock) {
            thread = cameraThread;
            cameraThread = null;
            cameraHandler = null;
        }

        if (thread != null) {
            thread.quitSafely();
            try {
                thread.join();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        logger.info("stopCameraControlThread END");
    }

    /**
     * タッチによるオートフォーカスを設定する.
     */
    public void setFocusArea(int rect_width_fraction, int rect_height_fraction, int center_x, int center_y) {
        if (cameraControl == null || !controlAvailable.get()) {
            return;
        }

        // A fresh callback each call; the view gets state 1 when capture starts and 0 when it
        // ends.
        focusCallback = new CameraControl.FocusCallback() {
            @Override
            public void onCaptureStart() {
                viewListener.onCaptureStateChanged(1);
                focusCallback = null;
            }

            @Override
            public void onCaptureEnd() {
                viewListener.onCaptureStateChanged(0);
                focusCallback = null;
            }
        };
        // The focus request is sent only when isManualFocusSupported, that is
        // cameraControl.isRecording(), is true.
        if (isManualFocusSupported()) {
            cameraControl.startAutoFocus(rect_width_fraction, rect_height_fraction, center_x, center_y, focusCallback);
        }
    }

    /**
     * MFが手動フォーカスをサポートしているか.
     * @return Boolean true：サポートしている　false：サポートしていない.
     */
    public boolean isManualFocusSupported() {
        if (cameraControl != null) {
            return cameraControl.isRecording();
        }
        return false;
    }

    /**
     * フラッシュの設定状態をフラッシュ状態に反映する.
     */
    public void updateFlashMode() {
        // Maps the stored flag to 1 (on) or 2 (off); any nonzero mode lets flashCallback apply
        // results.
        if (isFlashOn2()) {
            flashMode = 1;
        } else {
            flashMode = 2;
        }
    }

    /**
     * フラッシュを切り替える.
     * @param value true:ON false:OFF
     */
    public void changeFlash(boolean value) {
        // Honored only in START_PREVIEW with scene support; mode and stored flag change together,
        // and setFlashOn2 pushes the value to the control.
        if (cameraControl != null && isControlAvailable()
                && getState() == CameraState.START_PREVIEW && cameraControl.isSceneSupported()) {
            flashMode = value ? 1 : 2;
            setFlashOn2(value);
        }
    }

    /**
     * カメラ切替タイマーを開始する.
     */
    private void startSwitchingTimer() {
        logger.info("startCameraSwitchingTimer");

        // One-shot: fires once, 3000 ms after start, on the Timer thread, which posts onTimeout to
        // the looper of the thread that started the timer.
        if (switchTimer == null) {
            switchTimer = new Timer();
            switchTimer.schedule(new TimerTask() {
                Handler handler = new Handler(Looper.myLooper());

                /**
                 * カメラ切替タイマーのタイムアウト処理.
                 */
                private void onTimeout() {
                    // With an error stored the timeout is neither reported nor cleared, so the
                    // field stays set until stopSwitchingTimer runs from onStop.
                    if (!hasError()) {
                        viewListener.onCameraSwitchingTimeout(getCameraDirection());
                        stopSwitchingTimer();
                    }
                }

                @Override
                public void run() {
                    handler.post(() -> onTimeout());
                };
            }, 3000); // 3s
        } else {
            logger.warn("startCameraSwitchingTimer is already started.");
        }
    }

    /**
     * カメラ切替タイマーを停止する.
     */
    private void stopSwitchingTimer() {
        logger.info("stopCameraSwitchingTimer");
        // A missing timer is only logged.
        if (switchTimer != null) {
            switchTimer.cancel();
            switchTimer = null;
        } else {
            logger.warn("stopCameraSwitchingTimer is already clear.");
        }
    }

    /**
     * カメラ切替タイマーが起動されているか否か.
     * @return true:起動済み false:起動済みでない
     */
    public boolean isSwitchingTimerRunning() {
        return switchTimer != null;
    }

    //<editor-fold desc="parameter setting">

    /**
     * FrameRate(目標fps)の取得.
     * @return FrameRate(目標fps)
     */
    public List<Float> getFrameRates() {
        // Returns the live list, so callers see later changes made by addExternalCamera and
        // adjustFrameRate.
        return frameRates;
    }

    /**
     * フレームレートをラインナップに合う形で設定する.
     * @param adjustedFps 要求フレームレート
     */
    public void adjustFrameRate(float adjustedFps) {
        // Acts only for an external camera and a request strictly between 23.5 and 24.5 fps; 30.0
        // or 24.5 return at once.
        if (!isExternalCameraConnected() || adjustedFps >= 24.5f || adjustedFps <= 23.5f) {
            return;
        }

        // When nearestValue yields 23.98 a 24.0 entry is replaced, and the reverse for 24.0;
        // frameRates [24.0] becomes [23.98]. Without an entry to replace nothing else happens.
        float adjustedValue = FloatUtils.nearestValue(adjustedFps, 24.0f, 23.98f);
        boolean isAdjust = false;
        if (adjustedValue == 23.98f) {
            isAdjust = replaceFrameRate(24.0f, 23.98f);
        } else if (adjustedValue == 24.0f) {
            isAdjust = replaceFrameRate(23.98f, 24.0f);
        }

        if (isAdjust) {
            setExternalFrameRate(adjustedValue); // set globalDataStore & streamingLibrary
            StreamingManager.resetTxStatus();
        }
    }

    /**
     * フレームレートをプロパティに設定する.
     * @param fps <code>fps</code>
     */
    public void setExternalFrameRate(float fps) {
        // Stores the fps in CameraStatus and as the streaming target, then pushes the frame-rate
        // list.
        setExternalFps(fps);
        applyTargetFrameRate(fps);
    }

    /**
     * リスト中の最大のフレームレートを返す.
     * @return フレームレート
     */
    private static float getMaxFrameRate(List<Float> frameRates) {
        // Starts from 0, so an empty list yields 0 and only positive values can win.
        float frameRate = 0.0f;
        for (float rate : frameRates) {
            if (frameRate < rate) {
                frameRate = rate;
            }
        }
        return frameRate;
    }

    /**
     * 保持しているフレームレートの中で最大の値を返す.
     * @return フレームレート
     */
    public float getTargetFrameRate() {
        // After addExternalCamera the list holds at most one rate, so this is that rate or 0.
        return getMaxFrameRate(frameRates);
    }

    public void setState(CameraState camerastate) {
        logger.debug("CameraStateStatus " + state + " -> " + camerastate);
        state = camerastate;
    }

    public void resetFlashMode() {
        flashMode = 0;
    }

    public int getFlashMode() {
        return flashMode;
    }

    /**
     * @return プレビュー状態: <code>true</code>.アクティブ / <code>false</code>.pausing.
     */
    public boolean isPreviewActive() {
        // Answers with cameraControl.isAutoWhiteBalance(); reconfigurePreview rebuilds the preview
        // only when this is true.
        return (cameraControl != null) ? cameraControl.isAutoWhiteBalance() : false;
    }

    /**
     * @return カメラ状態.
     */
    public CameraState getState() {
        return state;
    }

    /**
     * CameraControlAvailableの取得.
     * @return CameraControlAvailable
     */
    public boolean isControlAvailable() {
        // Requires both a control and the flag; the flag alone can remain set after onStateChanged
        // sets the control to null.
        return cameraControl != null && controlAvailable.get();
    }

    /**
     * モード選択が可能か否か.
     * @return カメラ操作可能かつ切替中でない場合は true
     */
    public boolean canSelectMode() {
        // True only when control is available and no switch is pending.
        boolean available = isControlAvailable();
        boolean result = false;
        boolean controllable;
        if (!available) {
            logger.warn("onModeSelect not Control");
            controllable = false;
        } else {
            controllable = true;
        }
        if (isSwitching()) {
            logger.warn("onModeSelect camera Toggle");
        } else {
            result = controllable;
        }
        return result;
    }

    public void setErrorState(int state) {
        errorState = state;
    }

    /**
     * エラー状態を取得する.
     * @return エラー状態.
     */
    public boolean hasError() {
        // Any nonzero id counts as an error.
        return errorState != 0;
    }

    /**
     * エラー状態を削除する.
     */
    public void clearErrorState() {
        setErrorState(0);
    }

    /** 対応状況の異なる持ち込みカメラ情報を取得する. */
    public synchronized Pair<BlockedReason, Object> getBlockedInfo() {
        // Synchronized on the object, like isActiveCamera, so reason and detail come from one
        // entry.
        return (blockedInfo != null) ? blockedInfo.toReasonDetailPair() : null;
    }

    private synchronized void clearBlockedInfo() {
        blockedInfo = null;
    }

    /** 対応状況の異なる持ち込みカメラ情報を保持する. */
    private synchronized void setBlockedInfo(BlockedReason reason, Object detail, String cameraId) {
        // A new block replaces any earlier one; only one blocked camera is remembered.
        blockedInfo = new ExternalCameraBlockedInfo(reason, detail, cameraId);
    }

    //</editor-fold>

    //<editor-fold desc="Camera, Surface preparing">

    /** Return the preview size. */
    public Size getPreviewSize() {
        // Reads the control's video size and needs a control present.
        return cameraControl.getVideoSize();
    }

    /** Updates preview size. */
    public boolean updatePreviewSize(final Size previewSize) {
        // Only asks the control whether the size is supported; nothing is stored, and the answer
        // is false with no control.
        return (cameraControl != null) ? cameraControl.isSupportedSize(previewSize) : false;
    }

    /** Return size to display camera. */
    public Size getCameraSize() {
        // Returns 0x0 instead of failing when no control exists.
        synchronized (cameraLock) {
            if (cameraControl == null) {
                logger.warn("CameraControl is not exist.");
                return new Size(0, 0);
            }
            return cameraControl.getPreviewSize();
        }
    }

    //</editor-fold>

    //<editor-fold desc="Camera, Surface preparing">

    @Override
    public void unbind() {
        logger.info("onDestroy");
        super.unbind();

        // Stops the availability events started in bind.
        unregisterAvailabilityCallback();
    }

    @Override
    public void bind() {
        // Restores the stored frame rate, defaulting to 30, and the 1920x1080 resolution as the
        // targets, then starts availability events. unbind stops them.
        super.bind();

        // FPS/画像サイズの初期化 (ストレージからロードする)
        float fps = (Float) GlobalDataStore.getGlobalData(Key.FRAME_RATE, 30.0F);
        GlobalDataStore.putGlobalData(Key.TARGET_FRAME_RATE, fps);
        Size size = new Size(1920, 1080);
        GlobalDataStore.putGlobalData(Key.TARGET_RESOLUTION, size.toString());

        // コールバックの登録
        registerAvailabilityCallback();
    }

    @Override
    public void onStart() {
        // MEMO: ここではCameraControlThreadをStartさせない. OpenCameraも行わない.
        super.onStart();

        // Rebuilds the external list first so the connection type below reflects the cameras
        // present now.
        initExternalCameraIds();

        CameraParam.EXTERNAL_CONNECTION_TYPE connectionType = getExternalConnectionType();
        cameraStatus.updateExternalState(connectionType);
        // With no external camera, streaming falls back to the stored frame rate (30 when none) at
        // 1920x1080.
        if (connectionType == null) {
            // 接続されていないのでアプリ初期値に戻す.
            float fps = (Float) GlobalDataStore.getGlobalData(Key.FRAME_RATE, 30.0F);
            Size defaultSize = new Size(1920, 1080);
            applyStreamingCapability(fps, defaultSize);
            // 画像フォーマットのリセット.
            StreamingManager.resetTxStatus();
        }
    }

    @Override
    public void onPause() {
        logger.info("onStop");
        super.onPause();
    }

    @Override
    public void onStop() {
        logger.info("onPause");
        // The camera is closed, waiting for the disconnect, before the control thread stops, then
        // the status is saved; switch state, pending lens, thumbnail callback and error are reset
        // so the next start begins without them.
        closeCamera(true);
        stopCameraControlThread();
        saveCameraStatus();
        stopSwitchingTimer();
        synchronized(cameraLock) {
            switching.set(false);
        }
        lensMode = CameraParam.LensMode.NOT_SUPPORTED;
        thumbnailCallback = null;
        clearErrorState();
    }

    //</editor-fold>

    //<editor-fold desc="StreamingCapability">

    @Override
    public void onStartStreaming(StmtStreamSetting streamSetting) {
        // Reconfigures the preview to the stream's width and height.
        Size streamSize = new Size(streamSetting.getWidth(), streamSetting.getHeight());
        logger.info("onStartStreaming size=" + streamSize);
        reconfigurePreview(streamSize);
    }

    @Override
    public void onStopStreaming() {
        // Returns the preview to the size from viewListener.getStreamingSize().
        Size previewSize = viewListener.getStreamingSize();
        logger.info("onStopStreaming size=" + previewSize);
        reconfigurePreview(previewSize);
    }

    //</editor-fold>

    //<editor-fold desc="Control">

    /**
     * ズームコントロールをサポートしているか.
     * @return true：サポートしている　false：サポートしていない
     */
    public boolean isZoomControlSupported() {
        if (cameraControl != null && isControlAvailable()) {
            return cameraControl.isZoomSupported();
        }
        return false;
    }

    /**
     * カメラ制御の機能がサポートされているか.
     * @return true：サポートしている　false：サポートしていない
     */
    public boolean isControlFeatureSupported() {
        if (cameraControl != null && isControlAvailable()) {
            // Answers with cameraControl.isPaused() when the control is available, false
            // otherwise.
            return cameraControl.isPaused();
        }
        return false;
    }

    /**
     * シーンモードがサポートされているか.
     * @return true：サポートしている　false：サポートしていない
     */
    public boolean isSceneModeSupported() {
        return (cameraControl != null) ? cameraControl.isSceneSupported() : false;
    }

    /**
     * WhiteBalanceMode(ホワイトバランス値)のリストを取得する.
     * @return WhiteBalanceModeのリスト
     */
    public List<CameraParam.WhiteBalanceMode> getSupportedWhiteBalanceModes() {
        // Null, not an empty list, when no control exists.
        return (cameraControl != null) ? cameraControl.getSupportedWhiteBalanceModes() : null;
    }

    /**
     * EVを取得する.
     * @return EV値
     */
    public int getEvIndex() {
        // Inverse of setEvIndex: step 3 with width 12 gives index 9; with width 0 or -1 the half
        // width is 0 in integer division, so the index equals the step.
        return (getEvStep2() + (getEvRangeWidth() / 2));
    }

    /**
     * オートフォーカスの状態設定.
     * @param autoFocus 状態
     */
    public void setAutoFocusMode(boolean autoFocus) {
        // Only in START_PREVIEW with an available control; a request the control cannot honor
        // (auto needs isAutoExposureLocked, manual needs isRecording) changes nothing and notifies
        // no one.
        if (cameraControl == null || !controlAvailable.get() || getState() != CameraState.START_PREVIEW) {
            logger.warn("onSetAFMode not set, mode=" + autoFocus
                    + " ," + getState());
            return;
        }

        logger.debug("onSetAFMode mode=" + autoFocus
                + " ,Facing=" + getCameraDirection());

        if (autoFocus && cameraControl.isAutoExposureLocked()) {
            logger.debug("onSetAFMode mode setting AF");
            // AutoFocus
            applyAutoFocus(autoFocus);
            cameraControl.setAutoFocusEnabled(autoFocus);
            viewListener.onAutoFocusModeChanged(autoFocus);
        } else if (!autoFocus && cameraControl.isRecording()) {
            logger.debug("onSetAFMode mode setting MF");
            // MF(ManualFocus)
            applyAutoFocus(autoFocus);
            cameraControl.setAutoFocusEnabled(autoFocus);
            viewListener.onAutoFocusModeChanged(autoFocus);
        }
    }

    /**
     * オートフォーカスの設定値をカメラステータスとカメラ制御に適用する.
     * @param autoFocus 設定状態
     */
    private void applyAutoFocus(boolean autoFocus) {
        // Stores the AF flag per direction and applies it to any existing control.
        getCurrentDirectionStatus().setAFMode(autoFocus);
        if (cameraControl != null) {
            cameraControl.setAutoFocusEnabled(autoFocus);
        }
    }

    /**
     * 接続カメラが持つ情報内で対応FPSを適用する.
     * @param targetFrameRate 選択FPS
     * @param targetMaxSize 選択解像度
     */
    public void applyFrameRateAndSize(float targetFrameRate, Size targetMaxSize) {
        // Stores the fps in CameraStatus, then sets both targets and the streaming capability.
        setExternalFps(targetFrameRate);
        applyStreamingCapability(targetFrameRate, targetMaxSize);
    }

    //</editor-fold>

    public int getCameraDirection() {
        // 2: 持ち込みカメラ
        return (isExternalCameraConnected() ? CameraCharacteristics.LENS_FACING_EXTERNAL : getCameraFacing());
    }

    public int getCameraCount() {
        // Counts cameras of the stored built-in facing, ignoring any external camera.
        return CameraCounter.countCameras(context, getCameraFacing());
    }

    /** 現在の向きのカメラが複数あるか. */
    public boolean hasMultipleCameras() {
        return getCameraCount() > 1;
    }

    /** 反対の向きのカメラがあるか. */
    public boolean hasOtherFacingCamera() {
        // A stored BACK checks for FRONT cameras; any other facing checks for BACK.
        int facing = getCameraFacing() == CameraCharacteristics.LENS_FACING_BACK ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        return CameraCounter.countCameras(context, facing) > 0;
    }

    public boolean isAutoFocusMode() {
        // AF mode is kept per direction, so front, back and external each remember their own.
        return getCurrentDirectionStatus().isAFMode();
    }
}
