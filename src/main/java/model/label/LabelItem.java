/*
 * Immutable holder for a label string that is also an AuthEvent.
 */
package model.label;

public class LabelItem extends AuthEvent {
    private final String label;

    public LabelItem(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
