/*
 * Immutable row for a stored proof, with its database id, mint URL and unit, holding the fields
 * needed to select proofs and build tokens. The byte arrays are kept as given, not copied.
 */
package xyz.lanlevio.wallet.core.proof;

/**
 * Lightweight read-model for a proof row.
 *
 * <p>
 * Holds the proof fields needed for selection and Token construction.
 */
public record ProofRecord(
        long id,
        String mintUrl,
        String unit,
        int amount,
        String cHex,
        byte[] secret,
        String keysetId,
        byte[] blindingFactor,
        byte[] dleqE,
        byte[] dleqS) {
    /**
     * Older eight-argument form; both DLEQ fields become null.
     */
    @Deprecated(since = "1.2.6")
    public ProofRecord(long id, String mintUrl, String unit, int amount, String cHex, byte[] secret, String keysetId, byte[] blindingFactor) {
        this(id, mintUrl, unit, amount, cHex, secret, keysetId, blindingFactor, null, null);
    }

    /**
     * Older seven-argument form; the blinding factor and both DLEQ fields become null.
     */
    @Deprecated(since = "1.2.6")
    public ProofRecord(long id, String mintUrl, String unit, int amount, String cHex, byte[] secret, String keysetId) {
        this(id, mintUrl, unit, amount, cHex, secret, keysetId, null, null, null);
    }
}
