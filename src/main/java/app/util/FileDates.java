package app.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileDates {

    private FileDates() {
    }

    /**
     * The file's time stamp as an ISO 8601 date and time with offset, for example
     * "2024-05-01T12:34:56+09:00". Android file systems keep no separate creation time, so the
     * last-modified time stands for it.
     */
    public static String formatCreationTime(File file) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(file.lastModified()));
    }
}
