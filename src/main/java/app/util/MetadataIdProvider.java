package app.util;

import java.util.Locale;
import java.util.UUID;

public final class MetadataIdProvider {

    private MetadataIdProvider() {
    }

    /**
     * A new unique id: a random UUID as 32 upper-case hex digits.
     */
    public static String generateId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
    }
}
