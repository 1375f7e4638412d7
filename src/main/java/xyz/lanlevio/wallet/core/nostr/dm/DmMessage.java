package xyz.lanlevio.wallet.core.nostr.dm;

import java.time.Instant;
import java.util.List;

/**
 * Normalized DM model for storage and transport.
 */
public record DmMessage(String eventId,
                        String senderPubkeyHex,
                        String recipientPubkeyHex,
                        String content,
                        Instant createdAt,
                        List<List<String>> tags) {
}
