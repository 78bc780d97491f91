package app.util;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import appconfig.GlobalDataStore;

import jp.co.draratro.promobile.zero.common.data.classes.ClipDirData;
import jp.co.draratro.promobile.zero.common.data.classes.Key;

/**
 * Clip names are the title followed by a four-digit number, "MOV0001" by default. Both parts are
 * the recording settings (RECORDING_CLIP_NAME_TITLE, RECORDING_CLIP_NAME_NUMBER_SET); numbers run
 * from 1 to 9999 and wrap around.
 */
public final class ClipNameGenerator {

    private static final int MIN_NUMBER = 1;
    private static final int MAX_NUMBER = 9999;

    private ClipNameGenerator() {
    }

    private static String getTitle() {
        return (String) GlobalDataStore.getGlobalData(Key.RECORDING_CLIP_NAME_TITLE, "MOV");
    }

    private static String getNumber() {
        return (String) GlobalDataStore.getGlobalData(Key.RECORDING_CLIP_NAME_NUMBER_SET, "0001");
    }

    private static String format(int number) {
        return String.format(Locale.US, "%04d", number);
    }

    /**
     * The name the next clip gets.
     */
    public static String getClipName() {
        return getTitle() + getNumber();
    }

    public static boolean isValidNumber(int number) {
        return number >= MIN_NUMBER && number <= MAX_NUMBER;
    }

    /**
     * The first number from the stored one onward whose clip name is not taken in the clip
     * folder, or 0 when every number is taken.
     */
    public static int getAvailableNumber(ClipDirData clipDirData) {
        final Set<String> names = clipDirData != null ? clipDirData.getClipNameSet() : Collections.<String>emptySet();
        final String title = getTitle();
        int number = Integer.parseInt(getNumber());
        for (int i = 0; i < MAX_NUMBER; i++) {
            if (!isValidNumber(number)) {
                number = MIN_NUMBER;
            }
            if (!names.contains(title + format(number))) {
                return number;
            }
            number++;
        }
        return 0;
    }

    public static void storeNumber(int number) {
        GlobalDataStore.putGlobalData(Key.RECORDING_CLIP_NAME_NUMBER_SET, format(number));
    }

    /**
     * After a clip is recorded, moves the number on past the number at the end of its name.
     */
    public static void updateNumberFromName(String clipName) {
        int digits = clipName.length();
        while (digits > 0 && Character.isDigit(clipName.charAt(digits - 1))) {
            digits--;
        }
        if (digits == clipName.length()) {
            return;
        }
        int next = Integer.parseInt(clipName.substring(Math.max(digits, clipName.length() - 4))) + 1;
        storeNumber(isValidNumber(next) ? next : MIN_NUMBER);
    }
}
