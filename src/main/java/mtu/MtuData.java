/*
 * Immutable value holding an MTU and a path MTU. Equality and hashing use both numbers, so two
 * instances with the same pair work the same as keys in sets and maps.
 */
package mtu;

public final class MtuData {

    private final int mMtu;
    private final int mPathMtu;

    public MtuData(int mMtu) {
        this.mMtu = mMtu;

        // The one-argument form sets the path MTU to zero, so it equals an instance built with
        // (mtu, 0).
        mPathMtu = 0;
    }

    public MtuData(int mMtu, int mPathMtu) {
        this.mMtu = mMtu;
        this.mPathMtu = mPathMtu;
    }

    public int getMtu() {
        return mMtu;
    }

    public int getPathMtu() {
        return mPathMtu;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof MtuData)) return false;
        MtuData other = (MtuData) o;
        if (this.getMtu() != other.getMtu()) return false;
        if (this.getPathMtu() != other.getPathMtu()) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        // Example: MTU 1500 and path MTU 0 give (1*59+1500)*59+0 = 91981.
        int result = 1;
        result = result * PRIME + this.getMtu();
        result = result * PRIME + this.getPathMtu();
        return result;
    }

    @Override
    public String toString() {
        return "MtuData(mMtu=" + this.getMtu() + ", mPathMtu=" + this.getPathMtu() + ")";
    }
}
