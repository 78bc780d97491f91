package app.util;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

public final class AccessibilityHelper {

    private AccessibilityHelper() {
    }

    /**
     * Has the screen reader speak text, through view, when accessibility is on.
     */
    public static void announceForAccessibility(Context context, String text, View view) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager != null && manager.isEnabled()) {
            view.announceForAccessibility(text);
        }
    }
}
