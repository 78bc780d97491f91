package app.util;

/**
 * A monotonic clock in nanoseconds, on the System.nanoTime base that EGL presentation times and
 * SurfaceTexture timestamps use.
 */
public final class NanoTimer {

    public long now() {
        return System.nanoTime();
    }
}
