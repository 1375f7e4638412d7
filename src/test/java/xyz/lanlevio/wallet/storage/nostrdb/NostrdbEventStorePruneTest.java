/*
 * Stores five events of one author in a NostrdbEventStore in a temporary directory. It prunes with
 * a cutoff at second 2000, then checks which events remain and that a second prune deletes
 * nothing.
 */
package xyz.lanlevio.wallet.storage.nostrdb;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import nostr.event.impl.GenericEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.adapter.NostrEventAdapter;
import xyz.lanlevio.wallet.core.nostr.ports.NostrEventFilter;

class NostrdbEventStorePruneTest {

    private static final String AUTHOR = "a".repeat(64);

    @TempDir
    Path dir;

    @Test
    void pruneDeletesOnlyOlderNonReplaceableEvents() {
        Instant cutoff = Instant.ofEpochSecond(2_000);
        try (NostrdbEventStore store = new NostrdbEventStore(dir)) {
            store.storeBatch(List.of(
                    event(1, "old note", 1_000),
                    event(7376, "old history", 1_999),
                    event(17375, "wallet state", 1_000),   // replaceable: kept
                    event(1, "at cutoff", 2_000),          // not older than the cutoff: kept
                    event(7375, "new proofs", 3_000)));

            // 2 deleted: kind 1 at 1000 and kind 7376 at 1999. Kind 17375 lies in the replaceable
            // range 10000–19999 and stays despite its age; events at 2000 and 3000 are not older
            // than the cutoff.
            assertThat(store.prune(cutoff)).isEqualTo(2);

            List<GenericEvent> left = store.query(NostrEventFilter.builder().authors(AUTHOR).build());
            // containsExactly also fixes the order: newest first, at 3000, 2000, 1000.
            assertThat(left).extracting(GenericEvent::getContent)
                    .containsExactly("new proofs", "at cutoff", "wallet state");
            // Nothing older than the cutoff is left, so a repeat prune returns 0.
            assertThat(store.prune(cutoff)).isZero();
        }
    }

    /**
     * Builds an unsigned AUTHOR event with no tags, converted to the nostr-java type that
     * storeBatch accepts.
     */
    private static GenericEvent event(int kind, String content, long createdAt) {
        return NostrEventAdapter.toNostrJavaEvent(NostrEvent.unsigned(AUTHOR, kind, content,
                Instant.ofEpochSecond(createdAt), List.of()));
    }
}
