package xyz.lanlevio.cashu.voucher.nostr;

import java.util.List;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import nostr.base.GenericTagQuery;
import nostr.event.impl.GenericEvent;

/**
 * Nostr transport used by the voucher ledger.
 *
 * <p>Subclasses connect to relays, send events and answer tag queries. This base class keeps
 * the relay list, the default timeout and the retry budget, and publishes with retries:
 * it reconnects when {@link #isConnected()} reports false and tries {@link #sendEvent} up to
 * {@code 1 + maxRetries} times.
 */
@Slf4j
@Getter
public abstract class NostrClientAdapter {

    /** Relays this client talks to. */
    private final List<String> relayUrls;

    /** Default timeout for publishing and querying, in milliseconds. */
    private final long timeoutMs;

    /** Extra publish attempts after a failed one. */
    private final int maxRetries;

    /**
     * A null list fails at once. The copy keeps later changes by the caller out and throws on null
     * entries.
     */
    protected NostrClientAdapter(@NonNull List<String> relayUrls, long timeoutMs, int maxRetries) {
        this.relayUrls = List.copyOf(relayUrls);
        this.timeoutMs = timeoutMs;
        this.maxRetries = maxRetries;
    }

    /** Opens the relay connections. */
    public abstract void connect();

    /** Closes the relay connections. */
    public abstract void disconnect();

    /** @return whether the relay connections are open */
    public abstract boolean isConnected();

    /**
     * Sends one event to the relays.
     *
     * @param event the event
     * @throws RuntimeException if the event could not be sent
     */
    public abstract void sendEvent(GenericEvent event);

    /**
     * Queries the relays for events matching a tag.
     *
     * @param tagQuery the tag and value to match
     * @param timeoutMs how long to collect events
     * @return the matching events
     */
    public abstract List<GenericEvent> queryEvents(GenericTagQuery tagQuery, int timeoutMs);

    /**
     * Publishes an event, retrying failed sends.
     *
     * @param event the event
     * @param timeoutMs time budget of the caller (subclasses may apply it)
     * @return true once a send succeeded, false when every attempt failed
     */
    public boolean publishEvent(@NonNull GenericEvent event, long timeoutMs) {
        // Runs 1 + maxRetries attempts with no delay between them. For example, maxRetries 2 gives
        // three attempts. A negative maxRetries makes no attempt and returns false.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            try {
                // Connecting inside the try means a failing connect counts as a failed attempt and
                // is retried.
                if (!isConnected()) {
                    connect();
                }
                sendEvent(event);
                // Stops at the first send that does not throw.
                return true;
            } catch (RuntimeException e) {
                // Only the message is logged, and the loop moves on to the next attempt.
                log.warn("voucher_ledger publish_attempt_failed attempt={} of={} error={}",
                        attempt + 1, maxRetries + 1, e.getMessage());
            }
        }
        return false;
    }
}
