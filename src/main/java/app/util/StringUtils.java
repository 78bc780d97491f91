package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

import util.DateUtils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return DateUtils.isNullOrEmpty(text);
    }

    public static boolean isNullOrEmpty(String text) {
        return DateUtils.isNullOrEmpty(text);
    }

    public static boolean matchesRegex(String text, String regex) {
        return text.matches(regex);
    }

    /**
     * "*" matches any run of characters and "?" any one character; everything else is literal.
     * For example "*.example.com" gives "\Q\E.*\Q.example.com\E".
     */
    public static String wildcardToRegex(String wildcard) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : wildcard.toCharArray()) {
            if (c == '*' || c == '?') {
                regex.append(Pattern.quote(literal.toString())).append(c == '*' ? ".*" : ".");
                literal.setLength(0);
            } else {
                literal.append(c);
            }
        }
        return regex.append(Pattern.quote(literal.toString())).toString();
    }

    public static String formatCurrentDate(String pattern) {
        return DateUtils.formatNow(pattern);
    }

    /**
     * Seconds as "HH:mm:ss", for example 3725 gives "01:02:05".
     */
    public static String formatDuration(long seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String formatTime(long seconds) {
        return formatDuration(seconds);
    }

    /**
     * The name a file gets on the upload destination: its name without the extension, which the
     * uploader appends again. "MOV0001.MP4" gives "MOV0001".
     */
    public static String convertFileName(String fileName) {
        int extensionIndex = fileName.lastIndexOf('.');
        return extensionIndex < 0 ? fileName : fileName.substring(0, extensionIndex);
    }

    /**
     * Reads a raw text resource as UTF-8 in the given locale, so the locale's variant of the
     * resource is chosen ("" when it cannot be read).
     */
    public static String getLocalizedText(Context context, int rawId, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        Context localized = context.createConfigurationContext(configuration);
        try (InputStream in = localized.getResources().openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static String readRawText(Context context, int rawId, Locale locale) {
        return getLocalizedText(context, rawId, locale);
    }

    /**
     * Reads an attribute written without a namespace prefix. A resource reference is resolved to
     * its string; a missing attribute gives defaultValue.
     */
    public static String getStringAttribute(Context context, AttributeSet attrs, String name, String defaultValue) {
        if (attrs == null) {
            return defaultValue;
        }
        int resId = attrs.getAttributeResourceValue(null, name, 0);
        if (resId != 0) {
            return context.getString(resId);
        }
        String value = attrs.getAttributeValue(null, name);
        return value != null ? value : defaultValue;
    }

    public static String getAttributeString(Context context, AttributeSet attrs, String name, String defaultValue) {
        return getStringAttribute(context, attrs, name, defaultValue);
    }
}
