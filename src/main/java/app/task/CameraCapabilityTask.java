/*
 * Collects per-lens camera capabilities, rear lenses first and then front, and stores them in
 * GlobalDataStore when the collector reports some are missing. The background thread posts
 * startCapabilityRead to the main looper and blocks on captureLock. Each openCamera builds a
 * CameraControl whose callback records the lens in onOpened; in onClosed the callback either opens
 * the next lens or calls finishCapability. finishCapability saves the rear map, switches to the
 * front facing and repeats, and after the front pass notifies captureLock. The error callbacks
 * close the control and notify the same lock, which releases the background thread.
 */
package app.task;

import android.hardware.camera2.CameraCharacteristics;
import android.os.Handler;
import android.os.Looper;

import app.camera.CameraControl;
import app.camera.CameraControlFactory;
import app.camera.CameraCounter;
import app.util.CodecSupport;
import appconfig.GlobalDataStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.draratro.promobile.zero.common.data.classes.CameraCapabilityData;
import jp.co.draratro.promobile.zero.common.data.classes.CameraCapabilityDataCollector;
import jp.co.draratro.promobile.zero.common.data.classes.CameraParam;
import jp.co.draratro.promobile.zero.common.data.classes.EvCorrection;
import jp.co.draratro.promobile.zero.common.data.classes.Key;

import logging.Logger;
import logging.LoggerFactory;

public class CameraCapabilityTask extends BaseTask<Void, Void> {

    private static final Logger log = LoggerFactory.getLogger(CameraCapabilityTask.class);

    /**
     * Control for the lens currently being read; openCamera replaces it and closeCameraControl
     * clears it.
     */
    private CameraControl camera;
    // 1 = rear camera, 0 = front camera
    private int cameraFacing = CameraCharacteristics.LENS_FACING_BACK;
    /**
     * Capabilities of the facing being read, keyed by lens mode; its size is compared with the
     * camera count to decide when that facing is done.
     */
    private Map<CameraParam.LensMode, CameraCapabilityData> capabilities = new HashMap<>();
    /**
     * Only closeCameraControl sets this, and nothing resets it, so after an error or a cancel
     * onClosed stops the lens chain.
     */
    private boolean closed = false;

    /**
     * Guards the camera field while closeCameraControl drops it.
     */
    private final Object cameraLock = new Object();
    /**
     * Monitor the background thread waits on; it is notified when the front pass finishes or a
     * camera error is reported.
     */
    private final Object captureLock = new Object();
    private final CameraControl.CameraControlCallback cameraCallback = new CameraControl.CameraControlCallback() {
        @Override
        public void onOpened(){
            log.info("onOpened");

            // Builds one capability record for the opened lens from values read off the control,
            // then releases the control before storing the record.
            CameraCapabilityData capability = new CameraCapabilityData();
            boolean isStabilization = camera.isFlashOn();
            capability.setStabilization(isStabilization);
            EvCorrection evCorrection = camera.getEvCorrection();
            capability.setEvCorrection(evCorrection);
            List whiteBalanceModes = camera.getSupportedWhiteBalanceModes();
            capability.setWhiteBalanceModeList(whiteBalanceModes);
            List frameRates= camera.getFocusDistances();
            capability.setFrameRateList(frameRates);

            camera.release();

            // Keyed by lens mode, so reading the same lens twice replaces its entry instead of
            // raising the count.
            capabilities.put(camera.getLensMode(), capability);

            log.debug("lens=" + camera.getLensMode());
            log.debug("CameraFacing=" + cameraFacing);
            log.debug("StabilizationSupported=" + isStabilization);
            log.debug("WhiteBalancePresetEnable=" + camera.isPaused());
            log.debug("EVCompensationEnable=" + camera.isZoomSupported());
            log.debug("EV Correction stp=" + evCorrection.getCompensationStep() + " ,range max=" +
                    String.valueOf(evCorrection.getCompensationRange().getUpper()) +
                    " ,range min= " + String.valueOf(evCorrection.getCompensationRange().getLower()));
            for(int t = 0; t < whiteBalanceModes.size(); ++t)
                log.debug("data=" + whiteBalanceModes.get(t));
            for(int t = 0; t < frameRates.size(); ++t)
                log.debug("FrameRate=" + frameRates.get(t));

            log.debug("ZoomSupported=" + (camera.getZoomRatio() != -1.0F));
            log.debug("AFSupported=" + camera.isAutoExposureLocked());
            log.debug("TouchFocusSupported=" + camera.isRecording());
            log.debug("FlashEnable=" + camera.isSceneSupported());

            camera.setVideoMode(false);

        }

        @Override
        public void onClosed() {

            log.info("Camera has closed.");

            // Once closeCameraControl has run, the chain ends here and no further lens is opened.
            if(closed) {
                return;
            }

            // Example: with two rear cameras, the first close leaves 1 entry, which is fewer than
            // 2, so the lens mode one number higher is opened; the second close leaves 2 entries,
            // so finishCapability runs.
            if(capabilities.size() < CameraCounter.countCameras(getAppContext(), cameraFacing)) {
                openCamera(CameraParam.LensMode.getLensMode(camera.getLensMode().getNumber() + 1));
            }
            else {
                finishCapability();
            }
        }

        @Override
        public void onError(String cameraId ) {
            log.info("onDisconnected. CameraId = " + cameraId);
        }

        @Override
        public void onStateChanged(int errorNumber) {
            log.error("Camera error has occurred. Error id = " + errorNumber);
            // Closing and notifying keeps runInBackground from waiting forever, since its wait has
            // no timeout.
            closeCameraControl();
            synchronized(captureLock) {
                captureLock.notify();
            }
        }

        @Override
        public void onFileSaved(String cameraId, int errorNumber) {
            log.error("Camera error has occurred. CameraId = " + cameraId + ", Error id = " + errorNumber);
            // Same handling as onStateChanged: close the control and wake the waiting background
            // thread.
            closeCameraControl();
            synchronized(captureLock) {
                captureLock.notify();
            }
        }

        @Override
        public boolean checkFile(String filePath) {
            // This task never reports a file as present.
            return false;
        }

        @Override
        public void onRecordingChanged(boolean isRecording) {
            //nothing
        }

        @Override
        public void onFocusChanged(boolean isRecording) {
            log.info("onReconfigurePreview");
        }

        @Override
        public void onReleased() {
            log.info("onStartedPreview");
        }
    };

    /**
     * Setting closed before dropping the control makes any later onClosed return early instead of
     * opening another lens.
     */
    private void closeCameraControl() {

        log.info("closeCameraControl");

        synchronized(cameraLock) {
            if(null != camera) {
                closed = true;
                camera.setVideoMode(false);
                camera = null;
            }
        }
    }

    private void openCamera(CameraParam.LensMode lensMode) {

        log.info("getCameraCapabilityData");

        // The shared cameraCallback drives every later step for this lens, and the control is
        // built with an empty list and a null final argument.
        camera = CameraControlFactory.createControl(
                getAppContext(),
                cameraCallback,
                cameraFacing,
                lensMode,
                Collections.emptyList(),
                null);

        camera.startPreview();
    }

    /**
     * Runs on the main looper. With no rear camera it goes straight to finishCapability, which
     * moves on to the front facing.
     */
    private void startCapabilityRead() {

        if(CameraCounter.countCameras(getAppContext(), cameraFacing) > 0){
            openCamera(CameraParam.LensMode.LENS1);
        }
        else {
            finishCapability();
        }
    }

    private void finishCapability()
    {
        // rear camera first, then front camera
        if(cameraFacing == CameraCharacteristics.LENS_FACING_BACK)
        {
            GlobalDataStore.putGlobalData(Key.REAR_CAMERA_CAPABILITY_IS_CAMERA2, CodecSupport.camera2Flag(CameraCharacteristics.LENS_FACING_BACK));
            // A copy is stored because capabilities is cleared two lines below for the front pass.
            GlobalDataStore.putGlobalData(Key.REAR_CAMERA_CAPABILITY, new HashMap<>(capabilities));
            cameraFacing = CameraCharacteristics.LENS_FACING_FRONT;
            capabilities.clear();
            if (CameraCounter.countCameras(getAppContext(), cameraFacing) > 0) {
                openCamera(CameraParam.LensMode.LENS1);
            } else {
                // With no front camera, this call takes the front branch at once, storing an empty
                // front map and waking the waiting thread.
                finishCapability();
            }
        }
        else
        {
            GlobalDataStore.putGlobalData(Key.FRONT_CAMERA_CAPABILITY_IS_CAMERA2, CodecSupport.camera2Flag(CameraCharacteristics.LENS_FACING_FRONT));
            GlobalDataStore.putGlobalData(Key.FRONT_CAMERA_CAPABILITY, new HashMap<>(capabilities));
            // This notify is the normal end of collection and releases the wait in
            // runInBackground.
            synchronized(captureLock) {
                captureLock.notify();
            }
        }
    }


    @Override
    protected void onPreExecute(BaseTaskContract baseTaskContract, Void param) {
        log.info("GetCameraCapabilityTask onStart");
    }

    @Override
    protected Void runInBackground(Void param) {

        log.info("GetCameraCapabilityTask process");

        // Codec capability is initialised on every run, even when all camera data is already
        // stored.
        CodecSupport.initCapability(getAppContext());

        // Cameras are read only when some stored capability is missing; otherwise the task returns
        // at once.
        if(!CameraCapabilityDataCollector.hasAllCameraCapability(getAppContext())) {
            Handler handler = new Handler(Looper.getMainLooper());
            // The camera work is posted to the main looper, and this thread blocks until a notify
            // on captureLock. The post is made holding the lock, so the notify can't come before
            // the wait.
            synchronized (captureLock) {
                handler.post(() -> startCapabilityRead());
                try {
                    log.info("GetCameraCapabilityTask wait");
                    captureLock.wait();
                } catch (InterruptedException e) {
                    // An interrupt is only printed, and the task still returns null as if
                    // collection had finished.
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    protected void onCancelled(TaskResult<Void> result) {

        log.info("GetCameraCapabilityTask onCancel");

        // Closing on cancel sets closed, so a pending onClosed does not open another lens.
        closeCameraControl();
    }

    @Override
    protected void onResult(TaskResult<Void> result) {

        log.info("GetCameraCapabilityTask onFinish");
        getListener().onStreamPaused();
    }

    @Override
    protected void onProgressUpdate(String indicator, int progress, int total) {
        log.info("GetCameraCapabilityTask onProgress");
    }
}
