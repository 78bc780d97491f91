/*
 * Closes a Closeable after a try block: with no pending throwable a close failure propagates,
 * otherwise it is added to that throwable as suppressed. Null is ignored.
 */
package app.util.io;

import java.io.Closeable;
import java.io.IOException;

import exceptions.Suppression;

public final class StreamCloser {

    /**
     * closeする。例外が渡された場合はclose時の例外をその抑制例外として追加する。
     */
    public static final void closeWithSuppressed(Closeable asR, Throwable _x) throws IOException {
        if (asR == null) return;
        if (_x == null) {
            asR.close();
        } else {
            try {
                asR.close();
            } catch (Throwable th) {
                Suppression.addSuppressed(_x, th);
            }
        }
    }
}
