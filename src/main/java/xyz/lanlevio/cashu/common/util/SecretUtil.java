package xyz.lanlevio.cashu.common.util;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.crypto.BDHKEUtils;

/**
 * Helpers around proof secrets.
 */
public final class SecretUtil {

    private SecretUtil() {
    }

    /** Y = hash_to_curve(secret as UTF-8), compressed and hex-encoded: the id mints track a proof by. */
    public static String toYFromString(String secret) {
        // Gives the same hex as HashToCurveSecret for any secret whose data is the UTF-8 of this
        // string.
        return Hex.toHexString(BDHKEUtils.hashToCurve(secret.getBytes(StandardCharsets.UTF_8)).getEncoded(true));
    }
}
