/*
 * Checks DLEQVerificationService against a DLEQ proof built by hand. The test acts as a mint with
 * private key a, signs a blinded message, derives e and s as in NUT-12, then unblinds and wraps
 * the result in a TokenEnvelope. A mocked MintApi serves the public key A for amount 8 in one
 * keyset, so the service can check the proof against it. Flipping one bit of s must make the
 * result invalid and leave no proof counted as verified.
 */
package xyz.lanlevio.wallet.core.dleq;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import xyz.lanlevio.cashu.common.KeySet;
import xyz.lanlevio.cashu.common.PublicKey;
import xyz.lanlevio.cashu.entities.rest.GetKeySetsResponse;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.crypto.BDHKECryptoAdapter;
import xyz.lanlevio.wallet.core.token.TokenEnvelope;

class DLEQVerificationServiceTest {

    private static final ECNamedCurveParameterSpec CURVE = ECNamedCurveTable.getParameterSpec("secp256k1");
    private static final String MINT = "http://mint.test";
    private static final String KEYSET = "009a1f293253e41e";

    /**
     * Fixed mint private scalar a; bigA = a·G is the public key the mocked keyset publishes for
     * amount 8.
     */
    private final BigInteger a = new BigInteger("64bd91aa9787031dded9643a9bdcc47b55ab288f9ab312e0e03f4d8eb4ba7c84", 16);
    private final ECPoint bigA = CURVE.getG().multiply(a).normalize();

    @Test
    void acceptsAGoodProofAndRejectsATamperedOne() throws Exception {
        MintApi mintApi = mock(MintApi.class);
        GetKeySetsResponse keys = new GetKeySetsResponse();
        keys.setKeySets(List.of(new KeySet(KEYSET, "sat",
                new KeySet.Keys(Map.of(BigInteger.valueOf(8), PublicKey.fromPoint(bigA))))));
        // The mock answers only this mint URL and keyset id pair; Mockito returns null for any
        // other pair.
        when(mintApi.keyset(MINT, KEYSET)).thenReturn(keys);

        byte[] secret = "a6364c8009ac963966724b64cfd65fe2b8cce6d3f4a058bbeca511a849632bd5"
                .getBytes(StandardCharsets.UTF_8);
        BDHKECryptoAdapter crypto = new BDHKECryptoAdapter();
        byte[][] blinded = crypto.blindMessage(secret);
        ECPoint bBlind = CURVE.getCurve().decodePoint(blinded[0]);
        // C_ = a·B_, the blind signature a mint would return.
        ECPoint cBlind = bBlind.multiply(a).normalize();

        // The mint's NUT-12 proof: R1 = p·G, R2 = p·B_, e = hash(R1, R2, A, C_), s = p + e·a
        BigInteger p = new BigInteger("1f2e3d4c5b6a79880102030405060708090a0b0c0d0e0f101112131415161718", 16);
        // e hashes R1, R2, A and C_ in that order; a verifier hashing them in another order would
        // get a different e.
        byte[] e = hashE(CURVE.getG().multiply(p), bBlind.multiply(p), bigA, cBlind);
        // s = (p + e·a) mod n, written as exactly 32 unsigned bytes to match the DLEQ field.
        byte[] s = BigIntegers.asUnsignedByteArray(32, p.add(new BigInteger(1, e).multiply(a)).mod(CURVE.getN()));
        // Unblinding gives C = a·Y, which the token carries; blinded[1] also goes into the DLEQ
        // data, because the token holds only C and the secret, not B_ or C_.
        String c = Hex.toHexString(crypto.unblindSignature(cBlind.getEncoded(true), blinded[1], bigA.getEncoded(true)));

        DLEQVerificationService service = new DLEQVerificationService(mintApi);
        DLEQVerificationService.VerificationResult good = service.verifyToken(envelope(c, secret, e, s, blinded[1]));
        byte[] tampered = s.clone();
        // XOR with 1 on the last byte changes s by exactly one.
        tampered[31] ^= 1;
        DLEQVerificationService.VerificationResult bad = service.verifyToken(envelope(c, secret, e, tampered, blinded[1]));

        assertThat(good.allValid()).isTrue();
        assertThat(good.verifiedProofs()).isEqualTo(1);
        assertThat(bad.allValid()).isFalse();
        // A proof that fails is not counted in verifiedProofs.
        assertThat(bad.verifiedProofs()).isZero();
    }

    /**
     * Wraps one 8-sat proof in the test keyset, with DLEQ data (e, s, r).
     */
    private static TokenEnvelope envelope(String c, byte[] secret, byte[] e, byte[] s, byte[] r) {
        return new TokenEnvelope(MINT, "sat", List.of(new TokenEnvelope.TokenProof(
                8, c, secret, KEYSET, new TokenEnvelope.DLEQData(e, s, r))));
    }

    /**
     * Concatenates the uncompressed point encodings as lowercase hex text and hashes the UTF-8
     * bytes of that text, not the raw point bytes.
     */
    private static byte[] hashE(ECPoint... points) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (ECPoint point : points) {
            // getEncoded(false) gives the 65-byte uncompressed form of each point.
            hex.append(Hex.toHexString(point.normalize().getEncoded(false)));
        }
        return MessageDigest.getInstance("SHA-256").digest(hex.toString().getBytes(StandardCharsets.UTF_8));
    }
}
