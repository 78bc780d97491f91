/*
 * Animator for a View that, besides the base interpolator and durations, reads start, end and top
 * padding dimensions from resources once at construction.
 */
package ui.animation;

import android.content.res.Resources;
import android.view.View;

import androidx.annotation.NonNull;

public class ExpandedViewAnimator extends BaseViewAnimator<View> {

    private final float paddingStart;
    private final float paddingEnd;
    private final float paddingTop;

    public ExpandedViewAnimator(@NonNull final View view) {
        super(view);

        final Resources resource = view.getResources();
        // getDimension converts the dimension resource to pixels for the current display metrics,
        // so the values are floats in pixels.
        paddingStart = resource.getDimension(res.Dimen.expandedAnimatorPaddingStart);
        paddingEnd = resource.getDimension(res.Dimen.expandedAnimatorPaddingEnd);
        paddingTop = resource.getDimension(res.Dimen.expandedAnimatorPaddingTop);
    }

}
