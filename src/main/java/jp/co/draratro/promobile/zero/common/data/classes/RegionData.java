package jp.co.draratro.promobile.zero.common.data.classes;

import java.util.Locale;

/**
 * Enumerates four regions, each bound to a fixed Locale returned by getLocale, with OTHERS using
 * Locale.ROOT.
 */
public enum RegionData {
    US_CANADA(Locale.US),
    EUROPE(Locale.ENGLISH),
    JP(Locale.JAPANESE),
    OTHERS(Locale.ROOT);

    private Locale mLocale;

    private RegionData(Locale locale) {
        mLocale = locale;
    }

    public Locale getLocale() {
        return mLocale;
    }

}
