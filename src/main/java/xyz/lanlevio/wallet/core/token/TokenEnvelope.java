package xyz.lanlevio.wallet.core.token;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable, wallet-internal token envelope.
 * <p>
 * This record captures the information needed to serialize/deserialize a token
 * without exposing SDK-native classes like {@code TokenV3} or {@code TokenV4}.
 * Codec adapters convert between this envelope and the underlying SDK representation.
 * </p>
 *
 * @param mintUrl the Cashu mint URL this token is for
 * @param unit    the currency unit (e.g., "sat", "msat")
 * @param proofs  the ordered list of token proofs
 */
public record TokenEnvelope(String mintUrl, String unit, List<TokenProof> proofs) {

    /**
     * Only non-null is enforced here; blank mint URL or unit is rejected later by the codec. The
     * proofs list is copied unmodifiable, so null elements fail here and later changes to the
     * caller's list are not seen.
     */
    public TokenEnvelope {
        Objects.requireNonNull(mintUrl, "mintUrl");
        Objects.requireNonNull(unit, "unit");
        Objects.requireNonNull(proofs, "proofs");
        proofs = List.copyOf(proofs);
    }

    /**
     * DLEQ proof data for blind signature verification.
     *
     * @param e the challenge value
     * @param s the response value
     * @param r the optional blinding factor
     */
    public record DLEQData(byte[] e, byte[] s, byte[] r) {

        /**
         * e and s are required while r may be null. All three arrays are copied in and out so the
         * record stays immutable.
         */
        public DLEQData {
            Objects.requireNonNull(e, "e");
            Objects.requireNonNull(s, "s");
            e = Arrays.copyOf(e, e.length);
            s = Arrays.copyOf(s, s.length);
            r = r == null ? null : Arrays.copyOf(r, r.length);
        }

        public byte[] e() {
            return Arrays.copyOf(e, e.length);
        }

        public byte[] s() {
            return Arrays.copyOf(s, s.length);
        }

        public byte[] r() {
            return r == null ? null : Arrays.copyOf(r, r.length);
        }

        /**
         * An empty r array counts as absent, so encoders skip it exactly as they would a null.
         */
        public boolean hasBlindingFactor() {
            return r != null && r.length > 0;
        }
    }

    /**
     * A single token proof within the envelope.
     *
     * @param amount   the proof denomination (must be positive)
     * @param cHex     the signed commitment hex string
     * @param secret   the proof secret bytes
     * @param keysetId the keyset ID
     * @param dleq     optional DLEQ proof data for blind signature verification
     */
    public record TokenProof(int amount, String cHex, byte[] secret, String keysetId, DLEQData dleq) {

        /**
         * keysetId and dleq are not checked and may be null. A null secret becomes an empty array
         * so the secret() accessor never returns null.
         */
        public TokenProof {
            if (amount <= 0) {
                throw new IllegalArgumentException("amount must be positive");
            }
            Objects.requireNonNull(cHex, "cHex");
            secret = secret == null ? new byte[0] : Arrays.copyOf(secret, secret.length);
        }

        /**
         * Constructor without DLEQ data.
         */
        public TokenProof(int amount, String cHex, byte[] secret, String keysetId) {
            this(amount, cHex, secret, keysetId, null);
        }

        /**
         * Returns a fresh copy each call, so changing the result does not alter the proof.
         */
        public byte[] secret() {
            return Arrays.copyOf(secret, secret.length);
        }

        /**
         * Check if this proof has DLEQ data.
         *
         * @return true if DLEQ data is present, false otherwise
         */
        public boolean hasDLEQ() {
            return dleq != null;
        }
    }
}
