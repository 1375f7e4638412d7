/*
 * Covers the basic NostrFilterBuilder path: author, kind, since and limit criteria, OR grouping,
 * and event and pubkey references. Each result is checked after SubscriptionAdapter turns it into
 * nostr-java Filters. Criteria added before orGroup() form one group and those after form the
 * next, and the adapter emits one Filters object per group.
 */
package xyz.lanlevio.wallet.core.nostr.filter;

import java.time.Instant;
import java.util.List;

import nostr.event.filter.Filters;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import xyz.lanlevio.wallet.core.nostr.NostrSubscription;
import xyz.lanlevio.wallet.core.nostr.adapter.SubscriptionAdapter;

class NostrFilterBuilderTest {

    @Test
    void testBuild_simpleAuthorsKindsSinceLimit() {
        // Build a server-side predicate and wrap into a subscription to use the adapter
        NostrServerSideFilter predicate = NostrFilterBuilder.newBuilder()
                .authors(new String[]{"001122"})
                .kinds(new int[]{1, 4})
                .since(Instant.ofEpochSecond(1700000000L))
                .limit(42)
                .build();

        NostrSubscription sub = new NostrSubscription("adv-sub", predicate);
        List<Filters> filtersList = SubscriptionAdapter.toNostrJavaFilters(sub);
        Assertions.assertNotNull(filtersList, "Server-side filters should be present");
        // One group is expected because orGroup is never called.
        Assertions.assertEquals(1, filtersList.size(), "Single filter group expected");

        Filters f = filtersList.get(0);
        // The limit passed to the builder appears directly as the group's limit.
        Assertions.assertEquals(42, f.getLimit(), "Custom limit should be set");
        // There should be at least one filter for 'authors' and one for 'kinds'
        Assertions.assertFalse(f.getFilterByType("authors").isEmpty(), "authors filter present");
        Assertions.assertFalse(f.getFilterByType("kinds").isEmpty(), "kinds filter present");

        // Ensure at least three filters were added (authors, kinds, since)
        int total = f.getFiltersMap().values().stream().mapToInt(List::size).sum();
        // This sums the entries under every filter type. The check uses >= so that it holds
        // whether the two kinds 1 and 4 land as one "kinds" entry or two, giving a total of 3 or 4
        // with authors and since.
        Assertions.assertTrue(total >= 3, "At least authors+kinds+since present");
    }

    @Test
    void testBuild_orGroups() {
        // orGroup splits this into two groups: kind 1 by "aa", or kind 4 by "bb". Each group keeps
        // its own kind and author rather than merging them.
        NostrServerSideFilter predicate = NostrFilterBuilder.newBuilder()
                .kinds(new int[]{1})
                .authors(new String[]{"aa"})
                .orGroup()
                .kinds(new int[]{4})
                .authors(new String[]{"bb"})
                .build();

        NostrSubscription sub = new NostrSubscription("or-sub", predicate);
        List<Filters> list = SubscriptionAdapter.toNostrJavaFilters(sub);
        Assertions.assertNotNull(list);
        // One Filters object is produced per OR group, so the two groups give a list size of 2.
        Assertions.assertEquals(2, list.size(), "Two OR groups expected");
    }

    @Test
    void testBuild_referencedTags() {
        // referencedEvents maps to the "#e" tag filter and referencedPubKeys maps to "#p", as the
        // assertions below check.
        NostrServerSideFilter predicate = NostrFilterBuilder.newBuilder()
                .referencedEvents(new String[]{"event123"})
                .referencedPubKeys(new String[]{"deadbeef"})
                .build();

        NostrSubscription sub = new NostrSubscription("tags-sub", predicate);
        List<Filters> list = SubscriptionAdapter.toNostrJavaFilters(sub);
        Assertions.assertNotNull(list);
        Filters f = list.get(0);
        Assertions.assertFalse(f.getFilterByType("#e").isEmpty(), "#e filter present");
        Assertions.assertFalse(f.getFilterByType("#p").isEmpty(), "#p filter present");
    }
}
