package xyz.lanlevio.wallet.core.nostr.ports;

import java.util.Set;
import java.util.function.Consumer;

import nostr.event.impl.GenericEvent;

/**
 * Port interface for live subscriptions to Nostr events arriving in a local event store.
 *
 * <p>Each subscription delivers the events that match its filter to a handler, from the time it
 * is created until it is unsubscribed or the manager is closed.
 *
 * <p><b>Usage:</b>
 * <pre>{@code
 * try (NostrSubscriptionManager manager = ...) {
 *     SubscriptionHandle handle = manager.subscribe(filter, event -> ...);
 *     manager.unsubscribe(handle);
 * }
 * }</pre>
 */
public interface NostrSubscriptionManager extends AutoCloseable {

    /**
     * Starts delivering events that match the filter to the handler.
     *
     * @param filter The event filter criteria
     * @param handler Consumer invoked for every matching event
     * @return Handle identifying the new subscription
     */
    SubscriptionHandle subscribe(NostrEventFilter filter, Consumer<GenericEvent> handler);

    /**
     * Stops a subscription. Unknown or already removed handles are ignored.
     *
     * @param handle The subscription handle
     */
    void unsubscribe(SubscriptionHandle handle);

    /**
     * @return Handles of the subscriptions that are currently active
     */
    Set<SubscriptionHandle> getActiveSubscriptions();

    /**
     * Suspends delivery for all subscriptions until {@link #resumeAll()} is called.
     */
    void pauseAll();

    /**
     * Resumes delivery for all subscriptions.
     */
    void resumeAll();

    /**
     * @return {@code true} while delivery is paused
     */
    boolean isPaused();

    /**
     * Cancels every subscription and releases all resources.
     */
    @Override
    void close();
}
