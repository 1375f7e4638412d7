package xyz.lanlevio.wallet.core.ports;

import java.util.Objects;

/**
 * One slot of a {@link PendingOutputBatch}: a single blinded output the mint may have
 * already signed, with everything needed to unblind the mint's promise.
 *
 * <p>Slots can be carved out of a batch as they are recovered (see
 * {@link PendingOutputBatch#withOutputs(java.util.List)}).
 *
 * @param amount         the face value of the output; must be positive.
 * @param keysetId       the keyset the output is blinded against.
 * @param blindedMessage the blinded message the mint signs over.
 * @param secret         the secret of the proof the promise unblinds into.
 * @param blindingFactor the blinding factor.
 * @param destination    who must receive the recovered proof.
 */
public record PendingOutput(
    int amount,
    String keysetId,
    String blindedMessage,
    String secret,
    String blindingFactor,
    Destination destination
) {

    /**
     * Who receives the proofs recovered from the signatures.
     */
    public enum Destination {
        /** Saved to the wallet. */
        WALLET,
        /** Returned to the caller. */
        CALLER
    }

    /**
     * A null amount cannot occur because amount is an int. Zero or negative values are rejected
     * here, so every slot carries value.
     */
    public PendingOutput {
        Objects.requireNonNull(keysetId, "keysetId");
        Objects.requireNonNull(blindedMessage, "blindedMessage");
        Objects.requireNonNull(secret, "secret");
        Objects.requireNonNull(blindingFactor, "blindingFactor");
        Objects.requireNonNull(destination, "destination");
        // The amount must be positive: zero and negative amounts are rejected here.
        if (amount <= 0) {
            throw new IllegalArgumentException("amount must be positive, got " + amount);
        }
    }

    /** Deliberately omits {@code secret} and {@code blindingFactor}: a log line must never leak them. */
    @Override
    public String toString() {
        // Only the amount and destination are printed. The keyset and blinded message are left out
        // as well.
        return "PendingOutput[amount=" + amount + ", destination=" + destination + "]";
    }
}
