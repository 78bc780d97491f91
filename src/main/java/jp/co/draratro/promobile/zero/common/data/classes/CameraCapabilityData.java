/*
 * Holds one lens's capabilities: supported white balance modes, stabilization support, frame rates
 * and EV correction. Lombok @Data supplies accessors, equals, hashCode and toString, and
 * Serializable lets maps of these be kept in GlobalDataStore.
 */
package jp.co.draratro.promobile.zero.common.data.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * カメラ能力値.
 */
@Data
public class CameraCapabilityData implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<CameraParam.WhiteBalanceMode> whiteBalanceModeList = new ArrayList<>();

    private boolean stabilization = false;

    private List<Float> frameRateList = new ArrayList<>();

    private EvCorrection evCorrection = new EvCorrection();
}
