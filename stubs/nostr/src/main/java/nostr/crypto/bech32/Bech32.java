// Stand-in for the nostr-java library type nostr.crypto.bech32.Bech32: BIP-173 bech32 encoding as used
// by NIP-19 (npub/nsec), decoding bech32 strings to hex payloads.
package nostr.crypto.bech32;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import nostr.util.NostrUtil;

public final class Bech32 {

    private static final String CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";
    private static final int[] GENERATOR = {0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3};

    private Bech32() {
    }

    /**
     * Decodes a bech32 string (npub..., nsec...) and returns its payload as hex.
     */
    public static String fromBech32(String bech32) {
        if (bech32 == null) {
            throw new IllegalArgumentException("bech32 string is null");
        }
        if (!bech32.equals(bech32.toLowerCase(Locale.ROOT)) && !bech32.equals(bech32.toUpperCase(Locale.ROOT))) {
            throw new IllegalArgumentException("Mixed case bech32 string: " + bech32);
        }
        String s = bech32.toLowerCase(Locale.ROOT);
        int pos = s.lastIndexOf('1');
        if (pos < 1 || pos + 7 > s.length()) {
            throw new IllegalArgumentException("Invalid bech32 separator position: " + bech32);
        }
        String hrp = s.substring(0, pos);
        byte[] values = new byte[s.length() - pos - 1];
        for (int i = 0; i < values.length; i++) {
            int v = CHARSET.indexOf(s.charAt(pos + 1 + i));
            if (v < 0) {
                throw new IllegalArgumentException("Invalid bech32 character: " + s.charAt(pos + 1 + i));
            }
            values[i] = (byte) v;
        }
        if (polymod(concat(hrpExpand(hrp), values)) != 1) {
            throw new IllegalArgumentException("Invalid bech32 checksum: " + bech32);
        }
        byte[] data5 = new byte[values.length - 6];
        System.arraycopy(values, 0, data5, 0, data5.length);
        return NostrUtil.bytesToHex(convertBits(data5, 5, 8, false));
    }

    private static int polymod(byte[] values) {
        int chk = 1;
        for (byte v : values) {
            int top = chk >>> 25;
            chk = ((chk & 0x1ffffff) << 5) ^ (v & 0xff);
            for (int i = 0; i < 5; i++) {
                if (((top >>> i) & 1) != 0) {
                    chk ^= GENERATOR[i];
                }
            }
        }
        return chk;
    }

    private static byte[] hrpExpand(String hrp) {
        byte[] out = new byte[hrp.length() * 2 + 1];
        for (int i = 0; i < hrp.length(); i++) {
            out[i] = (byte) (hrp.charAt(i) >> 5);
            out[i + hrp.length() + 1] = (byte) (hrp.charAt(i) & 31);
        }
        return out;
    }

    private static byte[] convertBits(byte[] data, int fromBits, int toBits, boolean pad) {
        int acc = 0;
        int bits = 0;
        int maxv = (1 << toBits) - 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte b : data) {
            int value = b & 0xff;
            if ((value >>> fromBits) != 0) {
                throw new IllegalArgumentException("Invalid data range for bit conversion");
            }
            acc = (acc << fromBits) | value;
            bits += fromBits;
            while (bits >= toBits) {
                bits -= toBits;
                out.write((acc >>> bits) & maxv);
            }
        }
        if (pad) {
            if (bits > 0) {
                out.write((acc << (toBits - bits)) & maxv);
            }
        } else if (bits >= fromBits || ((acc << (toBits - bits)) & maxv) != 0) {
            throw new IllegalArgumentException("Invalid padding in bech32 data");
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
