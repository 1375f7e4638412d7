// Stand-in for a Cashu mint: one keyset of the stand-in mint, with its private keys, blind signing (NUT-00) and DLEQ proofs (NUT-12).
package xyz.lanlevio.stubs.mint;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.BlindSignature;
import xyz.lanlevio.cashu.common.DLEQProof;
import xyz.lanlevio.cashu.common.KeySet;
import xyz.lanlevio.cashu.common.KeysetId;
import xyz.lanlevio.cashu.common.PublicKey;
import xyz.lanlevio.cashu.common.Signature;
import xyz.lanlevio.cashu.crypto.BDHKEUtils;
import xyz.lanlevio.cashu.crypto.util.Utils;

/**
 * A keyset of one unit: a random private key k per power-of-two amount 2^0 .. 2^{@value #MAX_EXPONENT},
 * the public keys K = k·G, and the NUT-02 version-0 id
 * {@code "00" || hex(SHA256(K_1 || K_2 || ...))[0:14]} over the compressed keys in ascending amount
 * order.
 */
final class MintKeyset {

    /** Highest key is 2^30, so every amount fits the wallet's int amounts. */
    static final int MAX_EXPONENT = 30;

    static final ECNamedCurveParameterSpec CURVE = ECNamedCurveTable.getParameterSpec("secp256k1");

    private final String unit;
    private final String id;
    private final Map<Long, BigInteger> privateKeys = new TreeMap<>();
    private final Map<Long, ECPoint> publicKeys = new TreeMap<>();
    private final SecureRandom random;

    MintKeyset(String unit, SecureRandom random) {
        this.unit = unit;
        this.random = random;
        ByteArrayOutputStream concat = new ByteArrayOutputStream();
        for (int i = 0; i <= MAX_EXPONENT; i++) {
            long amount = 1L << i;
            BigInteger k = randomScalar(random);
            ECPoint pub = CURVE.getG().multiply(k).normalize();
            privateKeys.put(amount, k);
            publicKeys.put(amount, pub);
            concat.writeBytes(pub.getEncoded(true));
        }
        this.id = "00" + Hex.toHexString(Utils.sha256(concat.toByteArray())).substring(0, 14);
    }

    static BigInteger randomScalar(SecureRandom random) {
        BigInteger k;
        do {
            k = new BigInteger(256, random);
        } while (k.signum() == 0 || k.compareTo(CURVE.getN()) >= 0);
        return k;
    }

    String unit() {
        return unit;
    }

    String id() {
        return id;
    }

    boolean hasAmount(long amount) {
        return privateKeys.containsKey(amount);
    }

    /** The keyset as {@code GET /v1/keys} lists it. */
    KeySet toKeySet() {
        Map<BigInteger, PublicKey> keys = new TreeMap<>();
        publicKeys.forEach((amount, point) -> keys.put(BigInteger.valueOf(amount), PublicKey.fromPoint(point)));
        return new KeySet(id, unit, new KeySet.Keys(Collections.unmodifiableMap(keys)));
    }

    /**
     * Signs a blinded message: C_ = k·B_, with the NUT-12 proof that the same k is behind K: a
     * nonce r, R1 = r·G, R2 = r·B_, e = hash(R1, R2, K, C_), s = r + e·k mod n.
     */
    BlindSignature sign(long amount, ECPoint blindedMessage) {
        BigInteger k = privateKeys.get(amount);
        ECPoint pub = publicKeys.get(amount);
        ECPoint cBlind = blindedMessage.multiply(k).normalize();
        BigInteger r = randomScalar(random);
        ECPoint r1 = CURVE.getG().multiply(r).normalize();
        ECPoint r2 = blindedMessage.multiply(r).normalize();
        byte[] e = hashE(r1, r2, pub, cBlind);
        BigInteger s = r.add(new BigInteger(1, e).multiply(k)).mod(CURVE.getN());
        DLEQProof dleq = new DLEQProof(Hex.toHexString(e), Hex.toHexString(Utils.toFixedBytes(s, 32)));
        return new BlindSignature((int) amount, KeysetId.fromString(id),
                Signature.fromBytes(cBlind.getEncoded(true)), dleq);
    }

    /** Whether C == k·hash_to_curve(secret) for the key of this amount. */
    boolean verify(long amount, String secret, ECPoint c) {
        BigInteger k = privateKeys.get(amount);
        if (k == null) {
            return false;
        }
        ECPoint y = BDHKEUtils.hashToCurve(secret.getBytes(StandardCharsets.UTF_8));
        return y.multiply(k).normalize().equals(c.normalize());
    }

    /** SHA256 over the concatenated lowercase hex of each point's uncompressed encoding (NUT-12). */
    private static byte[] hashE(ECPoint... points) {
        StringBuilder concat = new StringBuilder();
        for (ECPoint point : points) {
            concat.append(Hex.toHexString(point.getEncoded(false)));
        }
        return Utils.sha256(concat.toString().getBytes(StandardCharsets.UTF_8));
    }
}
