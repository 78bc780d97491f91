/*
 * Reads a whole Reader into a String by copying it through a char buffer into a StringWriter;
 * copyTo$default substitutes an 8192-char buffer when bit 2 of its mask is set.
 */
package app.util.io;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import checks.NullChecks;

/**
 * Reader/Writer向けのテキスト入出力ユーティリティ。
 */
public final class TextStreams {

    /**
     * Readerの全文字をWriterへコピーする。
     * @param DEFAULT_BUFFER_SIZE バッファとして確保するサイズ。
     * @return 書き出したサイズ
     */
    public static final long copyTo(Reader $this$copyTo, Writer out, int DEFAULT_BUFFER_SIZE) throws IOException {
        NullChecks.checkNotNullParameter($this$copyTo, "<this>");
        NullChecks.checkNotNullParameter(out, "out");
        char[] buffer = new char[DEFAULT_BUFFER_SIZE];
        long charsCopied = 0L;
        int chars = $this$copyTo.read(buffer);
        // read returns -1 only at end of stream, so the loop sums each chunk: 20000 chars with an
        // 8192 buffer arrive as 8192, 8192 and 3616, returning 20000.
        while (chars >= 0) {
            out.write(buffer, 0, chars);
            charsCopied += chars;
            chars = $this$copyTo.read(buffer);
        }
        return charsCopied;
    }

    public static long copyTo$default(Reader reader, Writer writer, int bufferSize, int mask, Object marker) throws IOException {
        if ((mask & 2) != 0) {
            bufferSize = 8192;
        }
        return copyTo(reader, writer, bufferSize);
    }

    public static final String readText(Reader $this$readText) throws IOException {
        NullChecks.checkNotNullParameter($this$readText, "<this>");
        StringWriter buffer = new StringWriter();
        // Mask 2 makes the 0 passed as size ignored in favour of 8192.
        copyTo$default($this$readText, buffer, 0, 2, null);
        String stringWriter = buffer.toString();
        NullChecks.checkNotNullExpressionValue(stringWriter, "buffer.toString()");
        return stringWriter;
    }
}
