/*
 * Mutable holder pairing an integer step with a float ev, compared, hashed and printed by value.
 */
package appconfig;

public final class EvCompensation {
    private int step;
    private float ev;

    public float getEv() {
        return this.ev;
    }

    public int getStep() {
        return this.step;
    }

    public void setEv(float f) {
        this.ev = f;
    }

    public void setStep(int i) {
        this.step = i;
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof EvCompensation)) {
            return false;
        }
        EvCompensation evCompensationData = (EvCompensation) obj;
        if (getStep() != evCompensationData.getStep()) {
            return false;
        }
        // Float.compare counts NaN equal to NaN and 0.0f unequal to -0.0f, agreeing with
        // floatToIntBits in hashCode.
        return Float.compare(getEv(), evCompensationData.getEv()) == 0;
    }

    public int hashCode() {
        // For step 1 and ev 0f: (1 + 59) * 59 + 0 = 3540.
        return ((getStep() + 59) * 59) + Float.floatToIntBits(getEv());
    }

    public String toString() {
        return "EvCompensationData(step=" + getStep() + ", ev=" + getEv() + ")";
    }
}
