package app.util;

public final class FloatUtils {

    private static final float EPSILON = 1.0e-6f;

    private FloatUtils() {
    }

    /**
     * Whichever of first and second lies nearer to value; first on a tie.
     */
    public static float nearestValue(float value, float first, float second) {
        return Math.abs(value - first) <= Math.abs(value - second) ? first : second;
    }

    public static float snapToNearest(float value, float first, float second) {
        return nearestValue(value, first, second);
    }

    /**
     * a - b, or 0 when the difference is only float rounding noise.
     */
    public static float zeroSmallDifference(float a, float b) {
        float difference = a - b;
        return Math.abs(difference) < EPSILON ? 0.0f : difference;
    }
}
