/*
 * Checks that tag-based and preset filters built with NostrFilterBuilder still hold their criteria
 * after conversion to nostr-java Filters. Each test builds a NostrServerSideFilter and wraps it in
 * a NostrSubscription. SubscriptionAdapter.toNostrJavaFilters then converts it, and the test
 * inspects the first resulting group by filter key, such as "#d", "#a", "#g", "#u", "#v",
 * "authors" or "kinds".
 */
package xyz.lanlevio.wallet.core.nostr.filter;

import java.time.Instant;
import java.util.List;

import nostr.event.filter.Filters;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import xyz.lanlevio.wallet.core.nostr.NostrSubscription;
import xyz.lanlevio.wallet.core.nostr.adapter.SubscriptionAdapter;

class NostrFilterBuilderAdvancedTest {

    @Test
    void testIdentifiersFilter() {
        NostrServerSideFilter pred = NostrFilterBuilder.newBuilder()
                .identifiers(new String[]{"doc-1", "doc-2"})
                .build();

        NostrSubscription sub = new NostrSubscription("id-sub", pred);
        List<Filters> list = SubscriptionAdapter.toNostrJavaFilters(sub);
        Assertions.assertNotNull(list);
        // No orGroup call is made, so the builder produces a single group and index 0 holds all
        // the criteria.
        Filters f = list.get(0);
        Assertions.assertFalse(f.getFilterByType("#d").isEmpty(), "#d identifier filter present");
        // Each identifier is stored as its own entry under "#d", so the two values give a size of
        // 2.
        Assertions.assertEquals(2, f.getFilterByType("#d").size());
    }

    @Test
    void testAddressFilterWithRelay() {
        // address takes a kind number, a pubkey, an identifier and a relay hint. The test checks
        // only that an "#a" entry exists, not what it holds.
        NostrServerSideFilter pred = NostrFilterBuilder.newBuilder()
                .address(30000, "deadbeef", "profile-1", "wss://relay.example")
                .build();

        NostrSubscription sub = new NostrSubscription("addr-sub", pred);
        List<Filters> list = SubscriptionAdapter.toNostrJavaFilters(sub);
        Filters f = list.get(0);
        Assertions.assertFalse(f.getFilterByType("#a").isEmpty(), "#a address filter present");
    }

    @Test
    void testGeohashUrlVoteFilters() {
        NostrServerSideFilter pred = NostrFilterBuilder.newBuilder()
                .geohashes(new String[]{"u4pruydqqvj"})
                .urls(new String[]{"https://example.com"})
                .votes(new int[]{1, -1})
                .build();

        NostrSubscription sub = new NostrSubscription("misc-tags", pred);
        List<Filters> list = SubscriptionAdapter.toNostrJavaFilters(sub);
        Filters f = list.get(0);
        Assertions.assertFalse(f.getFilterByType("#g").isEmpty(), "#g geohash filter present");
        Assertions.assertFalse(f.getFilterByType("#u").isEmpty(), "#u url filter present");
        // The votes 1 and -1 each become one "#v" entry, giving 2. The geohash and URL checks
        // above only assert presence.
        Assertions.assertEquals(2, f.getFilterByType("#v").size(), "two vote filters present");
    }

    @Test
    void testConvenience_textNotesByAuthorsSince() {
        // The preset takes authors, a since instant and a limit; the 25 passed here is expected
        // back unchanged from getLimit.
        NostrServerSideFilter filter = NostrFilterBuilder.textNotesByAuthorsSince(
                List.of("aa", "bb"), Instant.ofEpochSecond(1700000000L), 25);
        NostrSubscription sub = new NostrSubscription("preset", filter);
        List<Filters> list = SubscriptionAdapter.toNostrJavaFilters(sub);
        Filters f = list.get(0);
        Assertions.assertFalse(f.getFilterByType("kinds").isEmpty(), "kinds present");
        // The two authors, "aa" and "bb", give two "authors" entries. The kinds check above does
        // not pin which kind the preset uses.
        Assertions.assertEquals(2, f.getFilterByType("authors").size(), "authors present");
        Assertions.assertEquals(25, f.getLimit());
    }
}
