/*
 * Animator for a View that, besides the base interpolator and durations, reads start and end
 * padding dimensions from resources at construction.
 */
package ui.animation;

import android.content.res.Resources;
import android.view.View;

import androidx.annotation.NonNull;

public class ShortViewAnimator extends BaseViewAnimator<View> {

    private final float paddingStart;
    private final float paddingEnd;

    public ShortViewAnimator(@NonNull final View view) {
        super(view);

        final Resources resource = view.getResources();
        // Values are pixel floats scaled for the current display metrics; no top padding is read,
        // unlike the expanded animator.
        paddingStart = resource.getDimension(res.Dimen.shortAnimatorPaddingStart);
        paddingEnd = resource.getDimension(res.Dimen.shortAnimatorPaddingEnd);
    }
}
