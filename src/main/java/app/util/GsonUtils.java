package app.util;

public final class GsonUtils {

    private GsonUtils() {
    }

    /**
     * Unchecked cast of a stored value to the type the caller expects.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object value) {
        return (T) value;
    }
}
