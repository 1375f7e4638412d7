/*
 * Immutable record of one import of transfer proofs, counting newly imported and duplicate proofs
 * for a mint and unit, plus a timestamp.
 */
package xyz.lanlevio.wallet.core.domain.events;

import java.time.Instant;

/**
 * Domain event emitted when transfer proofs are imported into the wallet.
 */
public record ProofImportedEvent(String mintUrl,
                                 String unit,
                                 int importedCount,
                                 int duplicateCount,
                                 Instant occurredAt) implements DomainEvent {

    /**
     * Fills occurredAt from Instant.now(), so callers that omit it get the construction time.
     */
    public ProofImportedEvent(String mintUrl,
                              String unit,
                              int importedCount,
                              int duplicateCount) {
        this(mintUrl, unit, importedCount, duplicateCount, Instant.now());
    }
}
