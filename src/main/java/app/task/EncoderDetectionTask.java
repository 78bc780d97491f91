/*
 * Measures video encoder characteristics once per OS version. The background step compares the
 * current OS version with the one stored in the saved EncoderCharacteristicData, or in a default
 * record when none is stored. When the versions differ, it sets ENCODER_DETECTORING and starts the
 * streaming SDK's detection. The SDK callback logs the H.264 and H.265 findings and posts the save
 * to the main thread, where a new record stamped with the current OS version replaces the stored
 * one and the flag is cleared. onResult and onCancelled do nothing, so the global store is the
 * only output.
 */
package app.task;

import android.os.Handler;

import device.info.DeviceInfo;
import appconfig.GlobalDataStore;
import jp.co.draratro.promobile.streamingsdk.StmtConstants;
import jp.co.draratro.promobile.streamingsdk.StmtVideoEncoderCharacteristicData;
import jp.co.draratro.promobile.streamingsdk.StreamingTransmitter;
import jp.co.draratro.promobile.zero.common.data.classes.EncoderCharacteristicData;
import jp.co.draratro.promobile.zero.common.data.classes.Key;

import logging.Logger2;
import logging.LoggerFactory;

public class EncoderDetectionTask extends BaseTask<Void, Void> {

    private static final Logger2 LOG = LoggerFactory.getLogger(EncoderDetectionTask.class);

    private void detectEncoderCharacteristic() {
        // Captured on the worker and passed into the static callback, which needs it to post the
        // save to the main thread.
        final Handler handler = getMainHandler();

        final EncoderCharacteristicData detectedData = (EncoderCharacteristicData) GlobalDataStore
                .getGlobalData(Key.ENCODER_CHARACTERISTIC_DATA, new EncoderCharacteristicData());

        StringBuilder sb = new StringBuilder();
        sb.append("OS Ver : ");
        sb.append(DeviceInfo.getOsVersion());
        sb.append(" , Executed OS Ver :");
        sb.append(detectedData.getExecutedOsVer());
        LOG.debug(sb.toString());
        // When the stored version matches, detection is skipped and neither global key is touched.
        if (!DeviceInfo.getOsVersion().equals(detectedData.getExecutedOsVer())) {
            final StreamingTransmitter detector = StreamingTransmitter.createInstance();
            // Set before detection starts and cleared only by saveCharacteristic.
            GlobalDataStore.putGlobalData(Key.ENCODER_DETECTORING, true);
            // Results arrive later through the callback; the returned status is only logged.
            boolean isDetectionStarted = detector.detectVideoEncoderCharacteristic(result -> EncoderDetectionTask.onDetectionResult(handler, result)).isOK();
            sb = new StringBuilder();
            sb.append("detect: detectVideoEncoderCharacteristic - result=");
            sb.append(isDetectionStarted);
            LOG.info(sb.toString());
        }
    }

    @Override
    protected void onResult(TaskResult<Void> result) {

    }

    @Override
    protected void onCancelled(TaskResult<Void> result) {

    }

    @Override
    protected Void runInBackground(Void args) {
        detectEncoderCharacteristic();
        return null;
    }

    /**
     * Each low flag is the inverse of keeps-bitrate-if-fps-down, so an H.264 encoder that keeps
     * its bitrate yields lowH264 false. H.264 support and controllability are logged but not
     * stored.
     */
    private static void saveCharacteristic(StmtVideoEncoderCharacteristicData data) {
        final EncoderCharacteristicData savingData = new EncoderCharacteristicData();
        savingData.setExecutedOsVer(DeviceInfo.getOsVersion());
        savingData.setLowH264(!data.isKeepsBitrateIfFpsDown(StmtConstants.VideoCodec.CODEC_H264));
        savingData.setLowH265(!data.isKeepsBitrateIfFpsDown(StmtConstants.VideoCodec.CODEC_H265));
        savingData.setSupportedH265(data.isSupported(StmtConstants.VideoCodec.CODEC_H265));
        savingData.setControllableH265(data.isControllable(StmtConstants.VideoCodec.CODEC_H265));
        GlobalDataStore.putGlobalData(Key.ENCODER_CHARACTERISTIC_DATA, savingData);
        GlobalDataStore.putGlobalData(Key.ENCODER_DETECTORING, false);
    }

    /**
     * Invoked from the SDK's detection callback; logs both codecs and then defers saving to the
     * handler's thread.
     */
    private static void onDetectionResult(Handler handler, StmtVideoEncoderCharacteristicData data) {
        LOG.info("VideoEncoderDetector[H264]: isSupported=" + data
                .isSupported(StmtConstants.VideoCodec.CODEC_H264) + ", isKeepBitrate=" + data
                .isKeepsBitrateIfFpsDown(StmtConstants.VideoCodec.CODEC_H264) + ", isControllable=" + data
                .isControllable(StmtConstants.VideoCodec.CODEC_H264));

        LOG.info("VideoEncoderDetector[H265]: isSupported=" + data
                .isSupported(StmtConstants.VideoCodec.CODEC_H265) + ", isKeepBitrate=" + data
                .isKeepsBitrateIfFpsDown(StmtConstants.VideoCodec.CODEC_H265) + ", isControllable=" + data
                .isControllable(StmtConstants.VideoCodec.CODEC_H265));

        handler.post(() -> EncoderDetectionTask.saveCharacteristic(data));
    }
}
