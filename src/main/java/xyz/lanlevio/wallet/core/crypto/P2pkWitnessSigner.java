package xyz.lanlevio.wallet.core.crypto;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import lombok.NonNull;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.common.Witness;
import xyz.lanlevio.cashu.crypto.Schnorr;
import xyz.lanlevio.cashu.crypto.util.Utils;

/**
 * Signs P2PK witnesses with Schnorr: over the SHA-256 of the secret's UTF-8
 * bytes, with the secret exactly as it is written on the proof.
 */
public final class P2pkWitnessSigner {

    private P2pkWitnessSigner() {
        // Static signing only.
    }

    /**
     * Sign the NUT-10 secret of a P2PK proof.
     *
     * <p>The secret is signed in its string form, so the signed bytes are the
     * ones written on the proof.
     *
     * @param proof P2PK proof whose NUT-10 secret is being spent
     * @param privateKeyHex hex-encoded Schnorr signing key
     * @return a witness holding one signature
     */
    public static Witness sign(@NonNull Proof<? extends Secret> proof,
                               @NonNull String privateKeyHex) throws NoSuchAlgorithmException {
        if (proof.getSecret() == null) {
            throw new IllegalArgumentException("proof has no secret to sign");
        }
        // The signed string is whatever toString gives, so that form has to match the secret
        // written on the proof.
        return signSecret(proof.getSecret().toString(), privateKeyHex);
    }

    /**
     * Sign a NUT-10 secret exactly as it is written on the proof: these bytes are
     * hashed, not a re-encoding of them.
     */
    public static Witness signSecret(@NonNull String nut10Secret,
                                     @NonNull String privateKeyHex) throws NoSuchAlgorithmException {
        // A blank secret is refused before anything is hashed, so a whitespace-only string never
        // gets a signature.
        if (nut10Secret.isBlank()) {
            throw new IllegalArgumentException("nut10Secret must not be blank");
        }
        byte[] digest = Utils.sha256(nut10Secret.getBytes(StandardCharsets.UTF_8));
        // The key may carry a 0x or 0X prefix and surrounding whitespace; both are stripped before
        // hex decoding.
        byte[] signature = Schnorr.sign(digest, Hex.decode(normalizeHex(privateKeyHex)));

        Witness witness = new Witness();
        witness.addSignature(Hex.toHexString(signature));
        return witness;
    }

    /** The x-only form of a key: a 33-byte compressed key loses its prefix byte. */
    public static String xOnly(@NonNull String publicKeyHex) {
        String normalized = normalizeHex(publicKeyHex);
        // Only a length of exactly 66 hex characters loses two characters: a 64-character x-only
        // key comes back unchanged, and other lengths are returned as they are.
        return normalized.length() == 66 ? normalized.substring(2) : normalized;
    }

    private static String normalizeHex(String hex) {
        String stripped = hex.trim();
        // Only one prefix is removed, and trimming comes first, so " 0xab " becomes "ab".
        return stripped.startsWith("0x") || stripped.startsWith("0X")
                ? stripped.substring(2) : stripped;
    }
}
