/*
 * Base for view animators that keeps the target view and, at construction, resolves an
 * interpolator and three durations from theme attributes of the view's context, passing each
 * resolve call a fallback value.
 */
package ui.animation;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.animation.PathInterpolatorCompat;

public abstract class BaseViewAnimator<V extends View> {

    @NonNull
    protected final V view;

    private final TimeInterpolator interpolator;
    protected final int defaultDuration;
    protected final int mediumDuration;
    protected final int shortDuration;

    public BaseViewAnimator(@NonNull final V view) {
        this.view = view;
        final Context context = view.getContext();
        // The fallback is a cubic Bézier with control points (0,0) and (0,1), which starts fast
        // and eases into the end.
        interpolator = BaseEncoder.resolveInterpolator(context, res.Attr.animatorInterpolator, PathInterpolatorCompat.create(0f,0f, 0f, 1f));
        // Fallback durations are 300 for default, 150 for medium and 100 for short.
        defaultDuration = BaseEncoder.resolveDuration(context, res.Attr.animatorDefaultDuration, 300);
        mediumDuration = BaseEncoder.resolveDuration(context, res.Attr.animatorMediumDuration, 150);
        shortDuration = BaseEncoder.resolveDuration(context, res.Attr.animatorShortDuration, 100);
    }
}
