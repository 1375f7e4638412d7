package xyz.lanlevio.wallet.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Comparisons whose running time does not depend on where the inputs first differ, for
 * checksums, keys and other values an observer must not learn byte by byte.
 */
public final class ConstantTime {

    private ConstantTime() {
    }

    /**
     * Compares two hex strings case-insensitively in constant time.
     *
     * @return true when both are non-null and spell the same hex digits; a null input never
     *         matches
     */
    public static boolean hexEquals(String a, String b) {
        // Two null inputs also return false, so null never equals anything, not even another null.
        if (a == null || b == null) {
            return false;
        }
        // Hex digits are case-insensitive, so "AB" and "ab" compare equal. MessageDigest.isEqual
        // examines every byte regardless of where a difference lies.
        byte[] left = a.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII);
        byte[] right = b.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII);
        // Arrays of different length never match, so "ab" and "ab0" are unequal.
        return MessageDigest.isEqual(left, right);
    }
}
