package app.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Quiet closing for finally blocks: a null stream is skipped and a failing close is ignored.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    public static void closeAll(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static void closeInput(Closeable in) {
        closeAll(in);
    }

    public static void closeOutput(Closeable out) {
        closeAll(out);
    }

    public static void closeFileStream(Closeable stream) {
        closeAll(stream);
    }
}
