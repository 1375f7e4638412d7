package xyz.lanlevio.wallet.core.nostr.dm;

import java.time.Instant;
import java.util.List;

/**
 * Request to send a DM (NIP-04) to a recipient.
 *
 * @param recipientPubkeyHex recipient nostr pubkey (hex, 32 bytes, x-only)
 * @param content            plaintext message content (will be encrypted by service)
 * @param createdAt          optional event creation timestamp (defaults to now)
 * @param tags               optional additional tags (service will add p tag automatically)
 */
public record DmSendRequest(String recipientPubkeyHex,
                            String content,
                            Instant createdAt,
                            List<List<String>> tags) {
    public DmSendRequest {
        // A null timestamp becomes the construction time, so createdAt is never null once the
        // record exists.
        createdAt = createdAt != null ? createdAt : Instant.now();
        // Tags are copied into an unmodifiable list and null becomes empty, so later changes to
        // the caller's list do not reach this request.
        tags = tags != null ? List.copyOf(tags) : List.of();
    }

    public static DmSendRequest now(String recipientPubkeyHex, String content) {
        return new DmSendRequest(recipientPubkeyHex, content, Instant.now(), List.of());
    }
}
