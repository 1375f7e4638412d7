/*
 * Checks that NostrEvent.generateDeterministicId depends only on its inputs. Two calls with the
 * same pubkey, kind, content, tags and timestamp must return the same id, and changing only the
 * content must change it.
 */
package xyz.lanlevio.wallet.core.nostr;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class NostrEventTest {

    @Test
    void deterministicIdStableForSameInputs() {
        // A fixed epoch second instead of Instant.now() gives both calls exactly the same
        // timestamp, so any difference could only come from the id function itself.
        Instant createdAt = Instant.ofEpochSecond(1_700_000_000L);
        List<List<String>> tags = List.of(List.of("p", "npubexample"), List.of("amount", "100"));
        String firstId = NostrEvent.generateDeterministicId(
                "pubkey",
                9321,
                "{\"hello\":\"world\"}",
                tags,
                createdAt
        );
        String secondId = NostrEvent.generateDeterministicId(
                "pubkey",
                9321,
                "{\"hello\":\"world\"}",
                tags,
                createdAt
        );
        Assertions.assertEquals(firstId, secondId);
    }

    @Test
    void deterministicIdChangesWithContent() {
        Instant createdAt = Instant.ofEpochSecond(1_700_000_100L);
        List<List<String>> tags = List.of(List.of("p", "npubexample"));
        // Every argument except the content string is shared with the second call, so the
        // inequality shows that content is an input to the id.
        String original = NostrEvent.generateDeterministicId(
                "pubkey",
                9321,
                "original",
                tags,
                createdAt
        );
        String modified = NostrEvent.generateDeterministicId(
                "pubkey",
                9321,
                "changed",
                tags,
                createdAt
        );
        Assertions.assertNotEquals(original, modified);
    }
}
