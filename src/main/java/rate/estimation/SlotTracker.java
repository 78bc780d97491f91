/*
 * Holds one int that starts at -1; isActive is true for any value at or above 0, and reset returns
 * the value to -1.
 */
package rate.estimation;

public class SlotTracker {
    private final int unsetValue;
    private int value;

    public SlotTracker() {
        this.unsetValue = -1;
        this.value = -1;
    }

    public boolean isActive() {
        return this.value >= 0;
    }

    public boolean matches(int i) {
        return this.value == i;
    }

    public void reset() {
        this.value = -1;
    }

    public void setValue(int i) {
        this.value = i;
    }
}
