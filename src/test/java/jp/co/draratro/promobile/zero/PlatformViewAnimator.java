package jp.co.draratro.promobile.zero;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part for page flips: Robolectric's own ViewAnimator shadow shows the next or previous
 * child without starting the in and out animations, so what an app does when they end never
 * happens. This shadow, named in robolectric.properties, implements nothing, so the platform's
 * ViewAnimator runs as on a device: it starts the animations, and the clock ends them.
 */
@Implements(ViewAnimator.class)
public class PlatformViewAnimator extends ShadowViewGroup {
}
