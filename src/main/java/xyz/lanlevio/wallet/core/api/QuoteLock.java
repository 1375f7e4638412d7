package xyz.lanlevio.wallet.core.api;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.nut20.MintQuoteSignatureMessage;
import xyz.lanlevio.cashu.crypto.Schnorr;
import xyz.lanlevio.wallet.core.crypto.DigestPool;

/**
 * A secp256k1 key used for NUT-20 quote locks: the wallet proves it owns a mint quote by
 * signing the quote id together with the proposed outputs.
 *
 * <p>Generated keys are drawn at random, independent of the wallet seed.
 */
public final class QuoteLock {

    /**
     * One curve spec is shared by all instances, and it provides both the group order n and the
     * generator G.
     */
    private static final ECNamedCurveParameterSpec SECP256K1 = ECNamedCurveTable.getParameterSpec("secp256k1");

    private static final int PRIVATE_KEY_BYTES = 32;

    /** A NUT-20 quote pubkey is a bare, 33-byte, compressed secp256k1 point, hex-encoded. */
    private static final Pattern COMPRESSED_PUBKEY = Pattern.compile("0[23][0-9a-fA-F]{64}");

    /**
     * A single shared SecureRandom serves every generated key.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] privateKey;
    private final String pubkey;

    private QuoteLock(byte[] privateKey) {
        // Keeps a private copy so later changes to the caller's array cannot alter the key or pull
        // it out of step with pubkey.
        this.privateKey = privateKey.clone();
        // The public key is computed once here, so privateKey and pubkey always describe the same
        // key.
        this.pubkey = compressedPublicKey(this.privateKey);
    }

    /**
     * Generates a fresh quote-lock key.
     *
     * @return a quote lock backed by a fresh random secp256k1 scalar
     */
    public static QuoteLock generate() {
        byte[] candidate = new byte[PRIVATE_KEY_BYTES];
        // Random 32 bytes can fall outside [1, n-1], either as zero or as a value at or above n,
        // so we redraw until the bytes form a valid scalar.
        do {
            RANDOM.nextBytes(candidate);
        } while (!isScalar(candidate));
        return new QuoteLock(candidate);
    }

    /**
     * Restores a quote-lock key from its 32-byte secret.
     */
    public static QuoteLock fromPrivateKey(byte[] privateKey) {
        Objects.requireNonNull(privateKey, "privateKey");
        // The length is checked first because isScalar would accept shorter arrays, for example a
        // 31-byte array that still holds a value below n.
        if (privateKey.length != PRIVATE_KEY_BYTES) {
            throw new IllegalArgumentException("A quote lock key is 32 bytes");
        }
        if (!isScalar(privateKey)) {
            throw new IllegalArgumentException("A quote lock key must be a secp256k1 scalar in [1, n-1]");
        }
        return new QuoteLock(privateKey);
    }

    /** {@code 1 <= key < n}: non-zero and below the group order, so it is a valid scalar. */
    private static boolean isScalar(byte[] key) {
        // Signum 1 reads the bytes as an unsigned big-endian value, so a leading 0xFF byte never
        // becomes negative.
        BigInteger scalar = new BigInteger(1, key);
        return scalar.signum() > 0 && scalar.compareTo(SECP256K1.getN()) < 0;
    }

    /**
     * Whether {@code pubkey} is a well-formed NUT-20 quote pubkey: a 33-byte compressed
     * secp256k1 point, hex-encoded.
     *
     * @param pubkey the candidate
     * @return true for a 33-byte compressed public key in hex
     */
    public static boolean isCompressedPubkey(String pubkey) {
        // A null pubkey is rejected here, but requireCompressedPubkey accepts null to mean no
        // lock.
        return pubkey != null && COMPRESSED_PUBKEY.matcher(pubkey).matches();
    }

    /**
     * Rejects a quote pubkey that is not a 33-byte compressed secp256k1 point in hex.
     *
     * @param pubkey the candidate; null means "no lock"
     * @throws IllegalArgumentException when the pubkey is neither absent nor well-formed
     */
    public static void requireCompressedPubkey(String pubkey) {
        // A null pubkey means the quote is unlocked, so only a non-null value must be well-formed.
        if (pubkey == null || isCompressedPubkey(pubkey)) {
            return;
        }
        throw new IllegalArgumentException("A NUT-20 quote pubkey is a 33-byte compressed key in hex");
    }

    /** The compressed secp256k1 public key (66 hex chars) a mint verifies signatures against. */
    public String pubkey() {
        return pubkey;
    }

    /** Copy of the 32-byte secret — treat it as a password. */
    public byte[] privateKey() {
        // Returns a copy so that callers cannot change the key held inside this object.
        return privateKey.clone();
    }

    /**
     * Signs a mint request for {@code quoteId}, producing the NUT-20 signature.
     *
     * @param quoteId the mint quote id
     * @param outputs the blinded messages of the request
     * @return the schnorr signature, hex-encoded
     */
    public String sign(String quoteId, List<BlindedMessage> outputs) {
        // The quote id and outputs are hashed together, so changing any output after signing
        // invalidates the signature.
        byte[] digest = DigestPool.sha256(MintQuoteSignatureMessage.forQuote(quoteId, outputs));
        return Hex.toHexString(Schnorr.sign(digest, privateKey));
    }

    @Override
    public String toString() {
        // The output is limited to the public key so that logging this object never prints the
        // secret.
        return "QuoteLock[pubkey=" + pubkey + "]";
    }

    private static String compressedPublicKey(byte[] privateKey) {
        // normalize puts the point in affine coordinates before encoding, and getEncoded(true)
        // gives the 33-byte compressed form that matches COMPRESSED_PUBKEY.
        return Hex.toHexString(SECP256K1.getG()
                .multiply(new BigInteger(1, privateKey))
                .normalize()
                .getEncoded(true));
    }
}
