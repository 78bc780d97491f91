package app.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public final class AnimationFactory {

    private AnimationFactory() {
    }

    /**
     * The blinking of the "connecting" indicator: fades out and in again until cleared.
     */
    public static Animation createConnectingAnimation() {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(500);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }

    public static Animation createAnimation() {
        return createConnectingAnimation();
    }
}
