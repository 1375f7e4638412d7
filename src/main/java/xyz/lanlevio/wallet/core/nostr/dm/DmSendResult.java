package xyz.lanlevio.wallet.core.nostr.dm;

import java.util.List;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;

/**
 * Result of sending a DM: event id and relay acknowledgments.
 */
public record DmSendResult(
    String eventId,
    List<String> relaysAcked,
    NostrEvent publishedEvent
) {
    /**
     * Leaves publishedEvent null, so callers of this form cannot read the sent event back.
     */
    public DmSendResult(String eventId, List<String> relaysAcked) {
        this(eventId, relaysAcked, null);
    }
}
