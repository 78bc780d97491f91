/*
 * Tints background colors whose opaque form equals a theme base color by layering an overlay whose
 * strength grows with a distance value, adding a faint tint, and keeping the background's own
 * alpha. The Context constructor reads the flag and colors from theme attributes, defaulting to
 * false and 0, and takes density from the display metrics.
 */
package contrast;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import attrs.AttributeResolver;
import color.ThemeColors;
import theme.ThemeAttrs;

/**
 * Blends an overlay color onto a base color depending on a distance value.
 */
public class ColorAdjuster {

    /**
     * round(255 * 0.02) = round(5.1) = 5, the alpha given to the tint color.
     */
    private static final int CONTRAST_ALPHA_STEP = (int) Math.round(255.0 * 0.02);

    private final boolean enabled;
    private final int overlayColor;
    private final int tintColor;
    private final int baseColor;
    private final float density;

    public ColorAdjuster(boolean enabled, int overlayColor, int tintColor, int baseColor, float density) {
        this.enabled = enabled;
        this.overlayColor = overlayColor;
        this.tintColor = tintColor;
        this.baseColor = baseColor;
        this.density = density;
    }

    public ColorAdjuster(Context context) {
        this(
            AttributeResolver.resolveBoolean(context, ThemeAttrs.overlayEnabled, false),
            ThemeColors.resolveColor(context, ThemeAttrs.overlayColor, 0),
            ThemeColors.resolveColor(context, ThemeAttrs.tintColor, 0),
            ThemeColors.resolveColor(context, ThemeAttrs.baseColor, 0),
            context.getResources().getDisplayMetrics().density
        );
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Non-positive density or distance gives 0. Example: density 2, distance 2 gives normalized 1,
     * then 4.5 * ln 2 + 2 ≈ 5.12, so strength ≈ 0.051; reaching the cap of 1 needs
     * log1p(normalized) ≥ 21.8.
     */
    public float densityFactor(float distance) {
        if (density <= 0f || distance <= 0f) {
            return 0f;
        }

        float normalized = distance / density;
        float approx = 4.5f * (float) Math.log1p(normalized) + 2f;
        return Math.min(approx / 100f, 1f);
    }

    public int blendColor(int backgroundColor, float distance) {
        float strength = densityFactor(distance);
        int alpha = Color.alpha(backgroundColor);
        // Layering works on the opaque color; the original alpha is put back on the result.
        int opaqueBg = ColorUtils.setAlphaComponent(backgroundColor, 255);
        int blended = ThemeColors.layer(opaqueBg, overlayColor, strength);

        if (strength > 0f && tintColor != 0) {
            int tint = ColorUtils.setAlphaComponent(tintColor, CONTRAST_ALPHA_STEP);
            blended = ThemeColors.composite(blended, tint);
        }

        return ColorUtils.setAlphaComponent(blended, alpha);
    }

    public int maybeBlend(int backgroundColor, float distance) {
        if (!enabled || !matchesBaseColor(backgroundColor)) {
            return backgroundColor;
        }
        return blendColor(backgroundColor, distance);
    }

    /**
     * Compares the opaque background with baseColor exactly, so a baseColor with alpha below 255
     * never matches.
     */
    private boolean matchesBaseColor(int backgroundColor) {
        return ColorUtils.setAlphaComponent(backgroundColor, 255) == baseColor;
    }
}
