/*
 * Immutable record of a transfer attempt starting on a given channel toward a target for an
 * amount.
 */
package xyz.lanlevio.wallet.core.domain.events;

import java.util.Objects;

/**
 * Event published once a transfer attempt starts.
 */
public record TransferInitiatedEvent(
        TransferChannel channel,
        String reference,
        String target,
        long amount,
        String unit
) implements DomainEvent {

    /**
     * Same checks as on completion: channel and unit must be non-null and amount at least 1, so an
     * amount of 0 throws.
     */
    public TransferInitiatedEvent {
        Objects.requireNonNull(channel, "channel");
        Objects.requireNonNull(unit, "unit");
        if (amount <= 0) {
            throw new IllegalArgumentException("amount must be positive");
        }
    }
}
