package snackbar;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * A short message shown at the bottom of the activity's content, placed just above the anchor
 * view (see {@link SnackbarUtil#setTextGravity}).
 */
public final class CustomSnackbar {

    private final Snackbar snackbar;

    private CustomSnackbar(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    /**
     * @param anchorView the snackbar sits just above this view
     * @param message    the text to show
     * @param activity   the activity whose content shows the snackbar
     */
    public static CustomSnackbar make(View anchorView, String message, Activity activity) {
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        snackbar.setAnchorView(anchorView);
        return new CustomSnackbar(snackbar);
    }

    public void show() {
        snackbar.show();
    }

    public void dismiss() {
        snackbar.dismiss();
    }
}
