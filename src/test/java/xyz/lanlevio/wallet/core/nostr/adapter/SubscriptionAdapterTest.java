package xyz.lanlevio.wallet.core.nostr.adapter;

import java.time.Instant;
import java.util.List;
import java.util.function.Predicate;

import nostr.event.filter.Filters;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every case here expects null filters: subscriptions are predicates, which cannot be turned into
 * relay-side filters, so matching is left to the client.
 */
class SubscriptionAdapterTest {

    /**
     * Passes if the constructor is absent or throws; reflection wraps a throw from a private
     * constructor in InvocationTargetException.
     */
    @Test
    void testConstructor_cannotInstantiate() {
        // SubscriptionAdapter should be a utility class with private constructor
        assertThrows(
            Exception.class,
            () -> {
                var constructor = SubscriptionAdapter.class.getDeclaredConstructor();
                constructor.setAccessible(true);
                constructor.newInstance();
            },
            "Should not be able to instantiate utility class"
        );
    }

    // All predicate-based subscriptions return null for client-side filtering

    @Test
    void testToNostrJavaFilters_nullSubscription_throwsException() {
        // A null subscription is a programming error and must fail fast rather than return null
        // like the valid cases.
        Assertions.assertThrows(
            NullPointerException.class,
            () -> SubscriptionAdapter.toNostrJavaFilters(null),
            "Should throw NullPointerException for null subscription"
        );
    }

    @Test
    void testToNostrJavaFilters_simplePredicate_returnsNull() {
        // Given: Simple kind-based predicate
        Predicate<NostrEvent> kindFilter = event -> event.kind() == 1;
        NostrSubscription subscription = new NostrSubscription("test-sub", kindFilter);

        // When
        List<Filters> filters = SubscriptionAdapter.toNostrJavaFilters(subscription);

        // Then: Returns null for client-side filtering
        assertNull(
            filters,
            "Should return null for client-side predicate filtering"
        );
    }

    @Test
    void testToNostrJavaFilters_complexPredicate_returnsNull() {
        // Given: Complex predicate
        Predicate<NostrEvent> complexFilter = event ->
            event.kind() == 1 &&
            event.content().contains("bitcoin") &&
            event.tags().size() > 2;

        NostrSubscription subscription = new NostrSubscription("complex-sub", complexFilter);

        // When
        List<Filters> filters = SubscriptionAdapter.toNostrJavaFilters(subscription);

        // Then: Returns null (cannot be mapped to relay filters)
        assertNull(
            filters,
            "Should return null for complex predicate that cannot be mapped to relay filters"
        );
    }

    /**
     * NostrSubscription replaces a null predicate with one accepting every event; the final
     * assertion checks that replacement.
     */
    @Test
    void testToNostrJavaFilters_nullPredicate_returnsNull() {
        // Given: Null predicate - NostrSubscription converts it to accept-all
        NostrSubscription subscription = new NostrSubscription("null-predicate-sub", null);

        // When
        List<Filters> filters = SubscriptionAdapter.toNostrJavaFilters(subscription);

        // Then: Returns null for client-side filtering
        assertNull(
            filters,
            "Should return null for null predicate (accept all)"
        );

        // Verify that NostrSubscription converted null to accept-all predicate
        assertTrue(
            subscription.filter().test(createTestEvent()),
            "Null predicate should be converted to accept-all by NostrSubscription"
        );
    }

    @Test
    void testToNostrJavaFilters_acceptAllPredicate_returnsNull() {
        // Given: Accept-all predicate
        Predicate<NostrEvent> acceptAll = event -> true;
        NostrSubscription subscription = new NostrSubscription("accept-all-sub", acceptAll);

        // When
        List<Filters> filters = SubscriptionAdapter.toNostrJavaFilters(subscription);

        // Then: Returns null for client-side filtering
        assertNull(
            filters,
            "Should return null for accept-all predicate"
        );
    }

    /**
     * Even a predicate that rejects everything yields null filters, so the relay still sends all
     * events and the client discards them.
     */
    @Test
    void testToNostrJavaFilters_rejectAllPredicate_returnsNull() {
        // Given: Reject-all predicate
        Predicate<NostrEvent> rejectAll = event -> false;
        NostrSubscription subscription = new NostrSubscription("reject-all-sub", rejectAll);

        // When
        List<Filters> filters = SubscriptionAdapter.toNostrJavaFilters(subscription);

        // Then: Returns null even for reject-all (client-side filtering)
        assertNull(
            filters,
            "Should return null even for reject-all predicate"
        );
    }

    /**
     * The predicates are never evaluated here; the result does not depend on what they test.
     */
    @Test
    void testToNostrJavaFilters_multipleSubscriptions_allReturnNull() {
        // Given: Multiple subscriptions with various predicates
        NostrSubscription[] subscriptions = {
            new NostrSubscription("sub1", event -> event.kind() == 1),
            new NostrSubscription("sub2", event -> event.pubkey().equals("author123")),
            new NostrSubscription("sub3", event -> event.content().length() > 100),
            new NostrSubscription("sub4", event -> true),
            new NostrSubscription("sub5", null)
        };

        // When/Then: All return null for client-side filtering
        for (NostrSubscription subscription : subscriptions) {
            List<Filters> filters = SubscriptionAdapter.toNostrJavaFilters(subscription);
            assertNull(
                filters,
                "Subscription '" + subscription.name() + "' should return null filters"
            );
        }
    }

    /**
     * The subscription name has no effect on the result, whether empty or 1000 characters long.
     */
    @Test
    void testToNostrJavaFilters_emptyName_returnsNull() {
        // Given: Empty subscription name
        NostrSubscription subscription = new NostrSubscription("", event -> true);

        // When
        List<Filters> filters = SubscriptionAdapter.toNostrJavaFilters(subscription);

        // Then: Returns null regardless of subscription name
        assertNull(
            filters,
            "Should return null regardless of subscription name"
        );
    }

    @Test
    void testToNostrJavaFilters_longName_returnsNull() {
        // Given: Very long subscription name
        String longName = "a".repeat(1000);
        NostrSubscription subscription = new NostrSubscription(longName, event -> true);

        // When
        List<Filters> filters = SubscriptionAdapter.toNostrJavaFilters(subscription);

        // Then: Returns null regardless of subscription name length
        assertNull(
            filters,
            "Should return null regardless of subscription name length"
        );
    }

    @Test
    void testToNostrJavaFilters_complexLambda_returnsNull() {
        // Given: Complex lambda with multiple conditions
        Predicate<NostrEvent> complexLambda = event -> {
            if (event.kind() != 1) return false;
            String content = event.content().toLowerCase();
            return content.contains("bitcoin") ||
                   content.contains("nostr") ||
                   content.contains("lightning");
        };

        NostrSubscription subscription = new NostrSubscription("complex-lambda", complexLambda);

        // When
        List<Filters> filters = SubscriptionAdapter.toNostrJavaFilters(subscription);

        // Then: Returns null for complex lambda
        assertNull(
            filters,
            "Should return null for complex lambda predicate"
        );
    }

    /**
     * The cutoff is fixed at one hour before now, but the adapter still does no relay-level time
     * filtering for it.
     */
    @Test
    void testToNostrJavaFilters_timestampPredicate_returnsNull() {
        // Given: Predicate that checks timestamp
        Instant cutoff = Instant.now().minusSeconds(3600);
        Predicate<NostrEvent> timestampFilter = event ->
            event.createdAt().isAfter(cutoff);

        NostrSubscription subscription = new NostrSubscription("timestamp-sub", timestampFilter);

        // When
        List<Filters> filters = SubscriptionAdapter.toNostrJavaFilters(subscription);

        // Then: Returns null (no relay-level timestamp filtering)
        assertNull(
            filters,
            "Should return null for timestamp predicate"
        );
    }

    /**
     * Helper method to create a test NostrEvent.
     */
    private NostrEvent createTestEvent() {
        // A syntactically valid 64-hex-character pubkey is needed only to satisfy NostrEvent's
        // format check; no signature is produced.
        String validDummyPubkey = "0".repeat(64); // 64 hex characters
        return NostrEvent.unsigned(
            validDummyPubkey,
            1,
            "Test event content",
            Instant.now(),
            List.of()
        );
    }
}
