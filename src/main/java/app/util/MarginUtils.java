package app.util;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import jp.co.draratro.promobile.zero.R;

/**
 * Margin changes on a view whose layout params are MarginLayoutParams.
 */
public final class MarginUtils {

    private MarginUtils() {
    }

    public static void setMargins2(View view, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        view.setLayoutParams(params);
    }

    private static void setBottomMargin(View view, int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.bottomMargin = bottom;
        view.setLayoutParams(params);
    }

    public static void resetBottomMargin(View view) {
        setBottomMargin(view, 0);
    }

    /**
     * Keeps the view clear of the footer shown below the contents.
     */
    public static void applyFooterMargin(View view) {
        setBottomMargin(view, view.getResources().getDimensionPixelSize(R.dimen.footer_height));
    }

    /**
     * Sets the bottom margin to the height the real screen has beyond the usable window (the
     * navigation bar), so the view stays above it.
     */
    public static void setBottomMarginByOffset(View view, Point windowSize, Point screenSize) {
        setBottomMargin(view, Math.max(0, screenSize.y - windowSize.y));
    }
}
