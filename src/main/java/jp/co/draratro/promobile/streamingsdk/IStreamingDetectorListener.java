/*
 * Single-method callback that hands an implementer video encoder characteristic data.
 */
package jp.co.draratro.promobile.streamingsdk;

public interface IStreamingDetectorListener {
   void onVideoEncoderDetected(StmtVideoEncoderCharacteristicData data);
}
