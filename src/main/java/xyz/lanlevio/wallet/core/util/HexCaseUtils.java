package xyz.lanlevio.wallet.core.util;

/**
 * Helpers for the letter case of hex strings.
 */
public final class HexCaseUtils {

    private HexCaseUtils() {
    }

    /**
     * @return true when the value holds both lowercase (a-f) and uppercase (A-F) hex letters,
     *         e.g. "aB01"; digits and other characters are ignored, and null is false
     */
    public static boolean hasMixedCaseHexLetters(String value) {
        if (value == null) {
            return false;
        }
        boolean lower = false;
        boolean upper = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Letters past f, such as 'g' or 'G', set neither flag, so "gG" returns false.
            if (c >= 'a' && c <= 'f') {
                lower = true;
            } else if (c >= 'A' && c <= 'F') {
                upper = true;
            }
            // Returns as soon as both cases have been seen; for "aB01" that happens at index 1.
            if (lower && upper) {
                return true;
            }
        }
        return false;
    }
}
