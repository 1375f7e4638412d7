/*
 * Immutable record of a committed reservation whose proofs are burned: mint, unit, proof count,
 * total amount, reservation id and a timestamp.
 */
package xyz.lanlevio.wallet.core.domain.events;

import java.time.Instant;

/**
 * Domain event emitted when a reservation is committed and proofs are burned.
 */
public record ProofCommittedEvent(String mintUrl,
                                  String unit,
                                  int proofCount,
                                  long totalAmount,
                                  String reservationId,
                                  Instant occurredAt) implements DomainEvent {

    /**
     * Convenience constructor that fills occurredAt from Instant.now(), so the time recorded is
     * when the event object is built, not when it is published.
     */
    public ProofCommittedEvent(String mintUrl,
                               String unit,
                               int proofCount,
                               long totalAmount,
                               String reservationId) {
        this(mintUrl, unit, proofCount, totalAmount, reservationId, Instant.now());
    }
}
