package xyz.lanlevio.wallet.core.nostr.adapter;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import nostr.event.filter.Filters;

import xyz.lanlevio.wallet.core.nostr.NostrSubscription;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;

/**
 * Adapter for converting {@link NostrSubscription} filters to nostr-java's {@link Filters} API.
 * Provides bridge between wallet-specific filter abstraction and nostr-java's implementation.
 *
 * @see NostrSubscription
 * @see nostr.event.filter.Filters
 */
@Slf4j
public class SubscriptionAdapter {

    private SubscriptionAdapter() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Converts a {@link NostrSubscription} to nostr-java {@link Filters} list.
     * <p>
     * Returns the server-side filters held by a {@link NostrServerSideFilter} for
     * relay-side filtering.
     * </p>
     *
     * @param subscription the subscription containing filter definitions
     * @return list of nostr-java Filters objects for server-side subscription, or {@code null}
     *         when the subscription only uses a client-side predicate
     * @throws NullPointerException if subscription is null
     */
    public static List<Filters> toNostrJavaFilters(NostrSubscription subscription) {
        Objects.requireNonNull(subscription, "subscription cannot be null");

        // Check if filter is server-side (NostrServerSideFilter)
        if (subscription.filter() instanceof NostrServerSideFilter ssf) {
            // Server-side filters take precedence; the list is returned as held, without copying.
            log.debug("Subscription '" + subscription.name() + "' uses server-side filters");
            return ssf.filtersList();
        }

        // Client-side predicate only - no server-side filtering
        log.debug("Subscription '" + subscription.name() + "' uses client-side predicate only");
        // Callers must handle null, which here means subscribing without relay-side filters and
        // applying the predicate locally.
        return null;
    }
}
