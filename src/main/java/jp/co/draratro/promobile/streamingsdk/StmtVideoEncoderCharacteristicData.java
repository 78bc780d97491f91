/*
 * Records, for each video codec, whether the encoder supports it, whether it can be controlled,
 * and whether it keeps its bitrate when the frame rate drops. Only H.264 and H.265 have flags, and
 * each query returns false for any other codec. The empty constructor sets every flag to false.
 */
package jp.co.draratro.promobile.streamingsdk;

public class StmtVideoEncoderCharacteristicData {
    private boolean keepsBitrateOnH264FpsDown;
    private boolean keepsBitrateOnH265FpsDown;
    private boolean h264Supported;
    private boolean h265Supported;
    private boolean h264Controllable;
    private boolean h265Controllable;

    public StmtVideoEncoderCharacteristicData() {
        this.keepsBitrateOnH264FpsDown = false;
        this.keepsBitrateOnH265FpsDown = false;
        this.h264Supported = false;
        this.h265Supported = false;
        this.h264Controllable = false;
        this.h265Controllable = false;
    }

    /**
     * Arguments are grouped by codec, with H.264's three flags first and then H.265's, each in the
     * order keeps-bitrate, supported, controllable. This order differs from the field declaration
     * order, and swapping two booleans still compiles.
     */
    public StmtVideoEncoderCharacteristicData(boolean aKeepsBitrateOnH264FpsDown,
            boolean aH264Supported,
            boolean aH264Controllable,
            boolean aKeepsBitrateOnH265FpsDown,
            boolean aH265Supported,
            boolean aH265Controllable) {
        this.keepsBitrateOnH264FpsDown = aKeepsBitrateOnH264FpsDown;
        this.h264Supported = aH264Supported;
        this.h264Controllable = aH264Controllable;
        this.keepsBitrateOnH265FpsDown = aKeepsBitrateOnH265FpsDown;
        this.h265Supported = aH265Supported;
        this.h265Controllable = aH265Controllable;
    }

    /**
     * A null codec makes the switch throw NullPointerException before any case is checked.
     */
    public boolean isSupported(StmtConstants.VideoCodec aVideoCodec) {
        switch (aVideoCodec) {
            case CODEC_H264:
                return this.h264Supported;
            case CODEC_H265:
                return this.h265Supported;
            default:
                return false;
        }
    }

    public boolean isControllable(StmtConstants.VideoCodec aVideoCodec) {
        switch (aVideoCodec) {
            case CODEC_H264:
                return this.h264Controllable;
            case CODEC_H265:
                return this.h265Controllable;
            default:
                return false;
        }
    }

    /**
     * The flag is copied into a local and returned after the switch, but the result for each codec
     * matches a direct return.
     */
    public boolean isKeepsBitrateIfFpsDown(StmtConstants.VideoCodec aVideoCodec) {
        boolean bKeepsBitrateOnFpsDown;
        switch (aVideoCodec) {
            case CODEC_H264:
                bKeepsBitrateOnFpsDown = this.keepsBitrateOnH264FpsDown;
                break;
            case CODEC_H265:
                bKeepsBitrateOnFpsDown = this.keepsBitrateOnH265FpsDown;
                break;
            default:
                return false;
        }
        return bKeepsBitrateOnFpsDown;
    }
}
