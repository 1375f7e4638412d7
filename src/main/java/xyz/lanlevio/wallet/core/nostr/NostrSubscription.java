/*
 * Pairs a required subscription name with an event predicate; a null predicate is replaced by one
 * that accepts every event.
 */
package xyz.lanlevio.wallet.core.nostr;

import java.util.Objects;
import java.util.function.Predicate;

/**
 * Configuration describing a Nostr subscription filter.
 */
public record NostrSubscription(String name, Predicate<NostrEvent> filter) {
    public NostrSubscription {
        Objects.requireNonNull(name, "name");
        filter = filter != null ? filter : event -> true;
    }
}
