/*
 * Immutable record of a finished transfer attempt on a channel, with its outcome, whether it fell
 * back to a token, and a detail text.
 */
package xyz.lanlevio.wallet.core.domain.events;

import java.util.Objects;

/**
 * Event published once a transfer attempt completes.
 */
public record TransferCompletedEvent(
        TransferChannel channel,
        String reference,
        String target,
        long amount,
        String unit,
        boolean success,
        boolean fallbackToToken,
        String detail
) implements DomainEvent {

    /**
     * channel and unit must be non-null and amount at least 1, while reference, target and detail
     * may be null.
     */
    public TransferCompletedEvent {
        Objects.requireNonNull(channel, "channel");
        Objects.requireNonNull(unit, "unit");
        if (amount <= 0) {
            throw new IllegalArgumentException("amount must be positive");
        }
    }
}
