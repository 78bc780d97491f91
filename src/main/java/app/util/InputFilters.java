package app.util;

import android.text.InputFilter;

import java.nio.charset.StandardCharsets;

/**
 * Filters for text fields. The character filters drop the characters they do not allow; the
 * length filter counts UTF-8 bytes.
 */
public final class InputFilters {

    private interface CharRule {
        boolean allows(char c);
    }

    private InputFilters() {
    }

    private static InputFilter keepOnly(CharRule rule) {
        return (source, start, end, dest, dstart, dend) -> {
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                if (rule.allows(source.charAt(i))) {
                    kept.append(source.charAt(i));
                }
            }
            // null keeps the input unchanged.
            return kept.length() == end - start ? null : kept;
        };
    }

    /** Printable ASCII: space to '~'. */
    public static InputFilter asciiOnly() {
        return keepOnly(c -> c >= 0x20 && c <= 0x7e);
    }

    public static InputFilter digitsOnly() {
        return keepOnly(c -> c >= '0' && c <= '9');
    }

    /** Characters a file name may hold: no control characters and none of \ / : * ? " < > |. */
    public static InputFilter allowedStringsOnly() {
        return keepOnly(c -> !Character.isISOControl(c) && "\\/:*?\"<>|".indexOf(c) < 0);
    }

    /** Text without control characters other than line breaks. */
    public static InputFilter printableText() {
        return keepOnly(c -> c == '\n' || !Character.isISOControl(c));
    }

    /**
     * Accepts as much of the input as fits in maxBytes UTF-8 bytes together with the text kept
     * around it; a surrogate pair is never split.
     */
    public static InputFilter maxByteLength(int maxBytes) {
        return (source, start, end, dest, dstart, dend) -> {
            int keptBytes = byteLength(dest.subSequence(0, dstart)) + byteLength(dest.subSequence(dend, dest.length()));
            int room = maxBytes - keptBytes;
            int index = start;
            while (index < end) {
                int next = Character.isHighSurrogate(source.charAt(index)) && index + 1 < end ? index + 2 : index + 1;
                int size = byteLength(source.subSequence(index, next));
                if (size > room) {
                    break;
                }
                room -= size;
                index = next;
            }
            return index == end ? null : source.subSequence(start, index);
        };
    }

    private static int byteLength(CharSequence text) {
        return text.toString().getBytes(StandardCharsets.UTF_8).length;
    }
}
