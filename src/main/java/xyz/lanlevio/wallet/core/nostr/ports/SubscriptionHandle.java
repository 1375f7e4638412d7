package xyz.lanlevio.wallet.core.nostr.ports;

import java.util.Objects;

/**
 * Handle for managing an active Nostr subscription.
 *
 * @param id The subscription ID
 */
public record SubscriptionHandle(String id) {

    /**
     * Creates a new subscription handle.
     *
     * @param id The subscription ID
     * @throws NullPointerException if id is null
     */
    public SubscriptionHandle {
        // Only null is rejected; an empty or blank ID is accepted.
        Objects.requireNonNull(id, "Subscription ID cannot be null");
    }

    @Override
    public String toString() {
        return "SubscriptionHandle[" + id + "]";
    }
}
