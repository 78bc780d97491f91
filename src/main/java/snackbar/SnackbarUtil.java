package snackbar;

import android.app.Activity;
import android.view.Gravity;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import jp.co.draratro.promobile.zero.R;

/**
 * Places the snackbar anchor, and so the snackbar text, in the anchor layout.
 */
public final class SnackbarUtil {

    private SnackbarUtil() {
    }

    /**
     * Moves the anchor to the middle of the layout for a vertically centred gravity, to the top for
     * {@link Gravity#TOP}, and to the bottom otherwise.
     *
     * @param anchorLayout the layout holding the snackbar anchor
     * @param gravity      a {@link Gravity} value
     * @param activity     the activity showing the layout
     */
    public static void setTextGravity(ConstraintLayout anchorLayout, Integer gravity, Activity activity) {
        int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        float bias;
        if (verticalGravity == Gravity.CENTER_VERTICAL) {
            bias = 0.5f;
        } else if (verticalGravity == Gravity.TOP) {
            bias = 0f;
        } else {
            bias = 1f;
        }
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(anchorLayout);
        constraintSet.setVerticalBias(R.id.snackbar_anchor, bias);
        constraintSet.applyTo(anchorLayout);
    }
}
