package app.util;

import java.util.Locale;
import java.util.UUID;

public final class MetadataKeys {

    /**
     * SMPTE 330M basic UMID label: universal label with material type "mixed group of
     * components" and a UUID material number, then length 0x13 and instance number 0.
     */
    private static final String UMID_PREFIX = "060A2B340101010501010D2013000000";

    private MetadataKeys() {
    }

    /**
     * A new basic UMID (64 hex digits) for a clip: the label above and a random UUID as the
     * material number.
     */
    public static String getMetadataKeyPrefix() {
        return UMID_PREFIX + UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
    }
}
