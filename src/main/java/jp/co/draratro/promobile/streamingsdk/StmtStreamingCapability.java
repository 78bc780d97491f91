/*
 * Carries the video capabilities offered for streaming: the usable codecs, resolutions and frame
 * rates, and two bitrate range tables nested from codec to resolution to frame rate. Lombok
 * supplies an empty constructor, a constructor that takes all five fields in declaration order,
 * and equals and hashCode over all five.
 */
package jp.co.draratro.promobile.streamingsdk;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class StmtStreamingCapability {
    @Getter @Setter private List<StmtConstants.VideoCodec> codecList;

    @Getter @Setter private List<StmtConstants.Resolution> resolutionList;

    @Getter @Setter private List<StmtConstants.FrameRate> frameRateList;

    /**
     * A lookup takes three steps, as in map.get(codec).get(resolution).get(frameRate), and a key
     * absent at any level gives null at that step.
     */
    @Getter @Setter private Map<StmtConstants.VideoCodec, Map<StmtConstants.Resolution, Map<StmtConstants.FrameRate, StmtBitrateRange>>> bitrateRangeMap;

    @Getter @Setter private Map<StmtConstants.VideoCodec, Map<StmtConstants.Resolution, Map<StmtConstants.FrameRate, StmtBitrateRange>>> estimatedBitrateRangeMap;

    @Override
    public String toString() {
        return "StmtStreamingCapability(mCodecList=" + getCodecList() + ", mResolutionList=" + getResolutionList()
                + ", mFrameRateList=" + getFrameRateList() + ", mBitrateRangeMap=" + getBitrateRangeMap()
                + ", mEstimatedBitrateRangeMap=" + getEstimatedBitrateRangeMap() + ")";
    }
}
