package xyz.lanlevio.cashu.ledger.trace.core;

import java.time.Instant;
import java.util.Optional;

/**
 * Nostr envelope of a trace event.
 *
 * @param eventId   Nostr event id, once signed
 * @param kind      Nostr event kind
 * @param pubkey    signer public key (hex), once signed
 * @param signature event signature (hex), once signed
 * @param createdAt event {@code created_at} (whole seconds)
 */
public record NostrEventMetadata(
        Optional<String> eventId,
        int kind,
        Optional<String> pubkey,
        Optional<String> signature,
        Instant createdAt) {
}
