/*
 * Immutable value that pairs a sort target string with an int sort condition. Instances come from
 * the constructor or from getDefault. Equality and hashing both use the two fields, so any two
 * instances holding the same pair can stand in for each other in hashed collections.
 */
package jp.co.draratro.promobile.zero.common.data.classes;

import java.io.Serializable;

/** Clip sort information class */
public final class ClipSortData implements Serializable {
    static final long serialVersionUID = 1L;
    private final String mSortTarget;// Current selected sort item
    private final int mSortCondition; // Current selected sort order definition

    /**
     * Constructor
     *
     * @param target Sort target
     * @param condition Sort condition
     */
    public ClipSortData(String target, int condition) {
        mSortTarget = target;
        mSortCondition = condition;
    }

    /**
     * Return default ClipSortData.
     *
     * @return Default ClipSortData
     */
    public static ClipSortData getDefault() {
        // The default is the "Order Created" target with condition 1. Each call builds a new
        // instance, and every default is equal to every other.
        return new ClipSortData("Order Created", 1);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ClipSortData)) {
            return false;
        }
        ClipSortData other = (ClipSortData) o;
        // The condition is compared first because it is a cheap int check. A null target equals
        // only another null target.
        if (this.getSortCondition() != other.getSortCondition()) {
            return false;
        }
        String sortTarget = this.getSortTarget();
        String otherSortTarget = other.getSortTarget();
        if (sortTarget == null ? otherSortTarget != null : !sortTarget.equals(otherSortTarget)) {
            return false;
        }
        return true;
    }

    /**
     * Get sort condition.
     *
     * @return Sort condition
     */
    public int getSortCondition() {
        return mSortCondition;
    }

    /**
     * Get sort target.
     *
     * @return Sort target
     */
    public String getSortTarget() {
        return mSortTarget;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Mixes in the same two fields that equals uses. For the default, 1*59+1 gives 60, then
        // 60*59 gives 3540, and the target's hash is added to that. With a null target the result
        // is 3540+43 = 3583.
        result = result * PRIME + this.getSortCondition();
        String sortTarget = this.getSortTarget();
        result = result * PRIME + (sortTarget == null ? 43 : sortTarget.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ClipSortData(mSortTarget=" + this.getSortTarget()
                + ", mSortCondition=" + this.getSortCondition() + ")";
    }
}
