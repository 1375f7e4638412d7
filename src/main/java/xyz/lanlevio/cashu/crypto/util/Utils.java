package xyz.lanlevio.cashu.crypto.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Byte helpers shared by the Cashu crypto code.
 */
public final class Utils {

    private Utils() {
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /** The unsigned big-endian encoding of {@code value}, left-padded to {@code length} bytes. */
    public static byte[] toFixedBytes(BigInteger value, int length) {
        // toByteArray is two's complement, so a value with the top bit set gets an extra leading
        // 0x00. For example, 2^255 gives 33 bytes.
        byte[] raw = value.toByteArray();
        if (raw.length == length) {
            return raw;
        }
        byte[] out = new byte[length];
        if (raw.length > length) {
            // Only a sign byte may be dropped.
            System.arraycopy(raw, raw.length - length, out, 0, length);
        } else {
            // Left-pads with zeros. For example, value 1 at length 32 gives 31 zero bytes, then
            // 0x01.
            System.arraycopy(raw, 0, out, length - raw.length, raw.length);
        }
        return out;
    }
}
