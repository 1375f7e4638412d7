package xyz.lanlevio.wallet.core.domain.events;

import java.util.Objects;

/**
 * Domain event emitted when proofs are reserved for an operation.
 *
 * @param mintUrl the URL of the mint
 * @param unit the currency unit
 * @param proofCount the number of proofs reserved
 * @param totalAmount the total amount of reserved proofs
 * @param recipient the recipient identifier
 */
public record ProofReservedEvent(
    String mintUrl,
    String unit,
    int proofCount,
    long totalAmount,
    String recipient
) implements DomainEvent {

    /**
     * Rejects null mintUrl or unit; recipient may be null.
     */
    public ProofReservedEvent {
        Objects.requireNonNull(mintUrl, "mintUrl");
        Objects.requireNonNull(unit, "unit");
        // Zero counts and amounts are accepted, so an empty reservation is valid.
        if (proofCount < 0) {
            throw new IllegalArgumentException("proofCount must be non-negative");
        }
        if (totalAmount < 0) {
            throw new IllegalArgumentException("totalAmount must be non-negative");
        }
    }
}
