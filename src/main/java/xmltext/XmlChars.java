package xmltext;

/**
 * Utility for checking code points against a fixed set of printable Unicode ranges.
 */
public class XmlChars {

    /**
     * Returns true if the given code point falls in one of the accepted ranges.
     */
    public static boolean isXmlChar(final int codePoint) {
        return (codePoint >= 0x20 && codePoint <= 0x7E) // Space to Tilde
            || (codePoint == 0x09) // Tab
            || (codePoint == 0x0A) // LF
            || (codePoint == 0x0D) // CR
            || (codePoint == 0x85) // NEL
            || (codePoint >= 0xA0 && codePoint <= 0xD7FF) // Non-breaking space to just before surrogates
            || (codePoint >= 0xE000 && codePoint <= 0xFFFD) // Rest of BMP, skipping FFFE and FFFF.
            || (codePoint >= 0x10000 && codePoint <= 0x10FFFF); // Beyond BMP.
    }

    /**
     * Returns true if every code point of the given string is accepted by {@link #isXmlChar(int)}.
     */
    public static boolean isXmlString(final String str) {
        final int strLength = str.length();
        int charIndex = 0;
        while (charIndex < strLength) {
            // codePointAt joins a valid surrogate pair into one supplementary code point. A lone
            // surrogate comes back as itself and fails the range check.
            final int codePoint = str.codePointAt(charIndex);
            if (!isXmlChar(codePoint)) {
                return false;
            } else {
                // Step two chars past a supplementary code point so its low surrogate is not read
                // again. An empty string returns true.
                charIndex += Character.charCount(codePoint);
            }
        }
        return true;
    }

}
