/*
 * Serializable record of encoder capabilities: an OS version string plus four flags, two of which
 * concern H.265 support and control. The version starts empty and all flags start false; callers
 * fill them in through the setters. equals and hashCode cover the same five fields, and canEqual
 * lets subclasses keep equality symmetric.
 */
package jp.co.draratro.promobile.zero.common.data.classes;

import java.io.Serializable;

/** Capabilities of encoder management object */
public class EncoderCharacteristicData implements Serializable {

    /** Serial version UID */
    private static final long serialVersionUID = 1L;

    /** Executed OS version */
    private String executedOsVer = "";
    /**
     * Starts false. It is compared, hashed and printed like the other flags, and this class gives
     * it no further meaning.
     */
    private boolean lowH264 = false;
    private boolean lowH265 = false;
    /** H.265 encoding support */
    private boolean supportedH265 = false;
    /** H.265 encoding mode controllable or not */
    private boolean controllableH265 = false;

    /**
     * Can be a equal object or not.
     * @param other  Object
     * @return Can equal or not
     */
    protected boolean canEqual(Object other) {
        return other instanceof EncoderCharacteristicData;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof EncoderCharacteristicData)) {
            return false;
        }
        EncoderCharacteristicData other = (EncoderCharacteristicData) o;
        // This asks the other object's canEqual. A subclass that narrows canEqual is then never
        // equal to a plain instance, whichever side equals is called on.
        if (!other.canEqual(this)) {
            return false;
        }
        // The flags are checked before the string, so a mismatch returns without comparing
        // strings. A null version equals only another null version, since the setter accepts null.
        if (this.isLowH264() != other.isLowH264()) {
            return false;
        }
        if (this.isLowH265() != other.isLowH265()) {
            return false;
        }
        if (this.isSupportedH265() != other.isSupportedH265()) {
            return false;
        }
        if (this.isControllableH265() != other.isControllableH265()) {
            return false;
        }
        String executedOsVer = this.getExecutedOsVer();
        String otherExecutedOsVer = other.getExecutedOsVer();
        if (executedOsVer == null ? otherExecutedOsVer != null :
                !executedOsVer.equals(otherExecutedOsVer)) {
            return false;
        }
        return true;
    }

    public String getExecutedOsVer() {
        return executedOsVer;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Each flag adds 79 when true and 97 when false. With all four false, the running value
        // goes 156, 9301, 548856, 32382601. It is then multiplied to 1910573459 before the version
        // hash is added, and that sum can overflow and wrap as int arithmetic.
        result = result * PRIME + (this.isLowH264() ? 79 : 97);
        result = result * PRIME + (this.isLowH265() ? 79 : 97);
        result = result * PRIME + (this.isSupportedH265() ? 79 : 97);
        result = result * PRIME + (this.isControllableH265() ? 79 : 97);
        String executedOsVer = this.getExecutedOsVer();
        // 43 stands for a null version string.
        result = result * PRIME + (executedOsVer == null ? 43 : executedOsVer.hashCode());
        return result;
    }

    public boolean isControllableH265() {
        return controllableH265;
    }

    public boolean isLowH264() {
        return lowH264;
    }

    public boolean isLowH265() {
        return lowH265;
    }

    public boolean isSupportedH265() {
        return supportedH265;
    }

    public void setControllableH265(boolean controllableH265) {
        this.controllableH265 = controllableH265;
    }

    /**
     * Null is accepted here. equals, hashCode and toString all handle a null version.
     */
    public void setExecutedOsVer(String executedOsVer) {
        this.executedOsVer = executedOsVer;
    }

    public void setLowH264(boolean lowH264) {
        this.lowH264 = lowH264;
    }

    public void setLowH265(boolean lowH265) {
        this.lowH265 = lowH265;
    }

    public void setSupportedH265(boolean supportedH265) {
        this.supportedH265 = supportedH265;
    }

    @Override
    public String toString() {
        return "EncoderCharacteristicData(executedOsVer=" + this.getExecutedOsVer()
                + ", lowH264=" + this.isLowH264()
                + ", lowH265=" + this.isLowH265()
                + ", supportedH265=" + this.isSupportedH265()
                + ", controllableH265=" + this.isControllableH265() + ")";
    }
}
