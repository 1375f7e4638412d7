/*
 * Exercises blind signing on secp256k1. The test plays the mint with a random private scalar k,
 * signs the blinded message, and checks that unblinding gives k times the secret's hash-to-curve
 * point. It also pins hashToCurveBaseKey to fixed expected compressed points for two 32-byte
 * inputs.
 */
package xyz.lanlevio.wallet.core.crypto;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class BDHKECryptoAdapterTest {

    private static final ECNamedCurveParameterSpec CURVE = ECNamedCurveTable.getParameterSpec("secp256k1");

    private final BDHKECryptoAdapter crypto = new BDHKECryptoAdapter();

    @Test
    void blindSignUnblindGivesKTimesY() {
        byte[] secret = "4073dcdae57fd9070e463bd7143dfa98e06c5a5383c7b0b4de8064960bd813db"
                .getBytes(StandardCharsets.UTF_8);
        // A 255-bit random value lies in 0..2^255-1, so adding one keeps k in 1..2^255 and never
        // zero, and the mint key is never the point at infinity.
        BigInteger k = new BigInteger(255, new SecureRandom()).add(BigInteger.ONE);
        byte[] mintKey = CURVE.getG().multiply(k).normalize().getEncoded(true);

        // blinded[0] is the blinded point B_, and blinded[1] is the blinding value that
        // unblindSignature needs back, together with the mint public key.
        byte[][] blinded = crypto.blindMessage(secret);
        // The mint signs the blinded message: C_ = k·B_
        byte[] cBlind = CURVE.getCurve().decodePoint(blinded[0]).multiply(k).normalize().getEncoded(true);
        byte[] c = crypto.unblindSignature(cBlind, blinded[1], mintKey);

        // Expected value Y = hashToCurveBaseKey(secret); the unblinded signature must equal k·Y,
        // compared as compressed hex.
        ECPoint y = CURVE.getCurve().decodePoint(crypto.hashToCurveBaseKey(secret).toBytes());
        assertThat(Hex.toHexString(c)).isEqualTo(Hex.toHexString(y.multiply(k).normalize().getEncoded(true)));
    }

    @Test
    void hashToCurveMatchesNut00Vectors() {
        assertThat(crypto.hashToCurveBaseKey(new byte[32]).toString())
                .isEqualTo("024cce997d3b518f739663b757deaec95bcd9473c30a14ac2fd04023a739d1a725");
        byte[] one = new byte[32];
        one[31] = 1;
        // The second input is a 32-byte array whose last byte is 1.
        assertThat(crypto.hashToCurveBaseKey(one).toString())
                .isEqualTo("022e7158e11c9506f1aa4248bf531298daa7febd6194f003edcd9b93ade6253acf");
    }
}
