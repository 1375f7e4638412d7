/*
 * Immutable record of an acknowledgement sent back to a transfer's sender, keyed by the source
 * event id, with the mint, unit and import and duplicate counts it reports.
 */
package xyz.lanlevio.wallet.core.domain.events;

import java.util.Objects;

/**
 * Domain event emitted once an acknowledgement has been published back to the sender.
 */
public record TransferAckPublishedEvent(String sourceEventId,
                                        String mintUrl,
                                        String unit,
                                        int importedCount,
                                        int duplicateCount) implements DomainEvent {

    /**
     * The compact constructor checks values before the fields are assigned. A null id, mint or
     * unit throws NullPointerException naming the field, and a negative count throws
     * IllegalArgumentException. Zero counts are accepted, so importedCount 0 with duplicateCount 3
     * is valid.
     */
    public TransferAckPublishedEvent {
        Objects.requireNonNull(sourceEventId, "sourceEventId");
        Objects.requireNonNull(mintUrl, "mintUrl");
        Objects.requireNonNull(unit, "unit");
        if (importedCount < 0) {
            throw new IllegalArgumentException("importedCount must be non-negative");
        }
        if (duplicateCount < 0) {
            throw new IllegalArgumentException("duplicateCount must be non-negative");
        }
    }
}
