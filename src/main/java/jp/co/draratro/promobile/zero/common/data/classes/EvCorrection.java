/*
 * Serializable holder of exposure compensation limits and step size, all zero until the setters
 * fill them in.
 */
package jp.co.draratro.promobile.zero.common.data.classes;

import android.util.Range;

import java.io.Serializable;

public class EvCorrection implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 露出補正値の stepサイズ */
    private float mCompensationStep = 0F;

    /** 露出補正値の最大値 */
    private int mCompensationRangeMax = 0;
    /** 露出補正値の最小値 */
    private int mCompensationRangeMin = 0;

    /**
     * EV補正の範囲を取得します。
     *
     * @return EV補正の範囲
     */
    public Range<Integer> getCompensationRange() {
        // Builds a new Range on each call, so with the defaults it runs from 0 to 0. The setters
        // do not check order, and Range.create throws IllegalArgumentException when the minimum
        // exceeds the maximum.
        return Range.create(mCompensationRangeMin, mCompensationRangeMax);
    }

    public float getCompensationStep() {
        return mCompensationStep;
    }

    public void setCompensationRangeMax(int mCompensationRangeMax) {
        this.mCompensationRangeMax = mCompensationRangeMax;
    }

    public void setCompensationRangeMin(int mCompensationRangeMin) {
        this.mCompensationRangeMin = mCompensationRangeMin;
    }

    public void setCompensationStep(float mCompensationStep) {
        this.mCompensationStep = mCompensationStep;
    }
}
