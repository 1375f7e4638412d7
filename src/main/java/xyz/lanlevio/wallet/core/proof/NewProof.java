package xyz.lanlevio.wallet.core.proof;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Positive;

import java.util.Objects;

/**
 * Data Transfer Object (DTO) for creating new proofs.
 *
 * <h3>Purpose</h3>
 * <p>
 * This immutable record serves as a lightweight container for the essential
 * properties
 * needed to create a new proof.
 * </p>
 *
 * <h3>Validation</h3>
 * <ul>
 * <li>{@code amount} must be positive</li>
 * <li>{@code cHex} must not be null or blank</li>
 * <li>{@code keysetId} must not be null or blank</li>
 * </ul>
 *
 * <h3>Usage Example</h3>
 *
 * <pre>{@code
 * NewProof proof = new NewProof(
 *         100, // 100 satoshis
 *         "03abc123...", // Elliptic curve point hex
 *         secretBytes, // Proof secret
 *         "002VGE6PIeWK", // Mint keyset ID
 *         blindingFactor, // Blinding factor
 *         dleqE, // DLEQ e
 *         dleqS // DLEQ s
 * );
 * }</pre>
 *
 */
public record NewProof(
        /**
         * The denomination of this proof in satoshis. Must be positive.
         */
        @Positive int amount,

        /**
         * The elliptic curve point (C) encoded as a hex string. Must not be blank.
         */
        @NotBlank String cHex,

        /**
         * The secret used to prove ownership and redeem this proof.
         */
        byte[] secret,

        /**
         * The keyset ID from which this proof was issued. Must not be blank.
         */
        @NotBlank String keysetId,

        /**
         * Optional NUT-13 deterministic backup data: the blinding factor {@code r}
         * used to blind/unblind this proof. May be null for proofs that are
         * not deterministic.
         */
        byte[] blindingFactor,

        /**
         * Optional NUT-12 DLEQ proof material from swap output blinded signature.
         */
        byte[] dleqE,

        /**
         * Optional NUT-12 DLEQ proof material from swap output blinded signature.
         */
        byte[] dleqS) {
    /**
     * Compact ctor: validates fields; blindingFactor and DLEQ data are
     * optional.
     */
    public NewProof {
        // Null checks come first so the isBlank calls below cannot throw NullPointerException.
        Objects.requireNonNull(cHex, "cHex");
        Objects.requireNonNull(keysetId, "keysetId");
        if (cHex.isBlank()) {
            throw new IllegalArgumentException("cHex must not be blank");
        }
        if (keysetId.isBlank()) {
            throw new IllegalArgumentException("keysetId must not be blank");
        }
        // Checked here as well because the @Positive annotation only takes effect when a validator
        // runs; direct construction relies on this check.
        if (amount <= 0) {
            throw new IllegalArgumentException("amount must be positive, got " + amount);
        }
    }

    /**
     * Leaves the DLEQ fields null; the compact constructor accepts that.
     */
    @Deprecated(since = "1.2.6")
    public NewProof(int amount, String cHex, byte[] secret, String keysetId, byte[] blindingFactor) {
        this(amount, cHex, secret, keysetId, blindingFactor, null, null);
    }

    /**
     * Blinding factor and both DLEQ fields become null.
     */
    @Deprecated(since = "1.2.6")
    public NewProof(int amount, String cHex, byte[] secret, String keysetId) {
        this(amount, cHex, secret, keysetId, null, null, null);
    }
}
