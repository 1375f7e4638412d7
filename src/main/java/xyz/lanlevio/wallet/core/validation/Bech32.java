package xyz.lanlevio.wallet.core.validation;

/**
 * BECH32 character set and checksum as specified in BIP-173, used for BOLT11 invoices (which
 * use plain bech32, not bech32m, and are exempt from the 90 character limit).
 */
final class Bech32 {

    private static final String CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";

    private static final int[] GENERATOR = {0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3};

    private Bech32() {
    }

    /** @return true when every character is in the lowercase bech32 data alphabet */
    static boolean containsOnlyCharset(String data) {
        // The alphabet is lowercase only, so uppercase input such as "QP" returns false.
        for (int i = 0; i < data.length(); i++) {
            if (CHARSET.indexOf(data.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Verifies the 6-character checksum at the end of {@code data} against the lowercase
     * human-readable part.
     */
    static boolean hasValidChecksum(String hrp, String data) {
        // Two entries per hrp character, one separator, then the data: hrp "lnbc" with 100 data
        // characters needs 4 * 2 + 1 + 100 = 109 entries.
        int[] values = new int[hrp.length() * 2 + 1 + data.length()];
        int pos = 0;
        // Expanded hrp: high bits of each character, a zero separator, then the low bits.
        for (int i = 0; i < hrp.length(); i++) {
            values[pos++] = hrp.charAt(i) >> 5;
        }
        values[pos++] = 0;
        for (int i = 0; i < hrp.length(); i++) {
            values[pos++] = hrp.charAt(i) & 31;
        }
        for (int i = 0; i < data.length(); i++) {
            int value = CHARSET.indexOf(data.charAt(i));
            if (value < 0) {
                return false;
            }
            values[pos++] = value;
        }
        // A result of 1 is the plain bech32 constant; a bech32m checksum leaves a different value
        // and fails here.
        return polymod(values) == 1;
    }

    private static int polymod(int[] values) {
        int chk = 1;
        for (int value : values) {
            int top = chk >>> 25;
            chk = ((chk & 0x1ffffff) << 5) ^ value;
            for (int i = 0; i < 5; i++) {
                if (((top >>> i) & 1) != 0) {
                    chk ^= GENERATOR[i];
                }
            }
        }
        return chk;
    }
}
