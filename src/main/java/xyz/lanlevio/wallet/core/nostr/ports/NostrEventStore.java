package xyz.lanlevio.wallet.core.nostr.ports;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import nostr.event.impl.GenericEvent;

/**
 * Port interface for persistent storage of Nostr events in the wallet core.
 *
 * <p>Implementations of this interface store and retrieve NIP-01 compliant Nostr events.
 * This is a pure Nostr store with no specific domain knowledge (Cashu-agnostic).
 *
 * <p><b>Usage:</b>
 * <pre>{@code
 * try (NostrEventStore store = ...) {
 *     store.store(walletInfoEvent);
 *     List<GenericEvent> events = store.query(filter);
 * }
 * }</pre>
 */
public interface NostrEventStore extends AutoCloseable {

    /**
     * Stores a Nostr event in the persistent storage.
     *
     * <p>If an event with the same ID already exists, the behavior depends on implementation
     * (replace or ignore). For replaceable events (kinds 0, 3, 10000-19999, 30000-39999),
     * newer events should replace older events with the same (kind, pubkey).
     *
     * @param event The Nostr event to store (NIP-01 compliant)
     * @throws EventStoreException if storage operation fails
     */
    void store(GenericEvent event);

    /**
     * Stores multiple Nostr events.
     *
     * @param events The collection of Nostr events to store
     * @throws EventStoreException if storage operation fails
     */
    void storeBatch(Collection<GenericEvent> events);

    /**
     * Retrieves a Nostr event by its unique identifier (hex string).
     *
     * @param eventId The event ID (hex-encoded SHA256 hash)
     * @return Optional containing the event if found, empty otherwise
     */
    Optional<GenericEvent> findById(String eventId);

    /**
     * Retrieves a Nostr event by its unique identifier (raw bytes).
     *
     * @param eventId The event ID as byte array (32 bytes SHA256 hash)
     * @return Optional containing the event if found, empty otherwise
     */
    Optional<GenericEvent> findById(byte[] eventId);

    /**
     * Queries Nostr events matching the given filter criteria.
     *
     * <p>Supports filtering by:
     * <ul>
     *   <li>kinds - Event kinds (e.g., 10019, 0, 3)</li>
     *   <li>author - Public key (hex, 64 chars)</li>
     *   <li>ids - Specific event IDs</li>
     *   <li>tags - Tag filters (e.g., d-tag, p-tag, e-tag)</li>
     *   <li>since/until - Timestamp range</li>
     *   <li>limit - Maximum number of events to return</li>
     * </ul>
     *
     * @param filter The event filter criteria
     * @return List of matching events, ordered by timestamp descending (newest first)
     */
    List<GenericEvent> query(NostrEventFilter filter);

    /**
     * Queries Nostr events matching the given filter criteria with limit.
     *
     * @param filter The event filter criteria
     * @param limit Maximum number of events to return (overrides filter's limit)
     * @return List of matching events, ordered by timestamp descending (newest first)
     */
    List<GenericEvent> query(NostrEventFilter filter, int limit);

    /**
     * Retrieves the timestamp of the latest (most recent) event for a given kind and author.
     *
     * @param kind The event kind (e.g., 10019 for Cashu wallet info)
     * @param author The author's public key (hex, 64 chars)
     * @return Optional containing the latest event's timestamp if found, empty otherwise
     */
    Optional<Instant> getLatestEventTimestamp(int kind, String author);

    /**
     * Prunes (deletes) old events before the given cutoff timestamp.
     *
     * <p>This is useful for maintaining storage limits and removing stale data.
     * Replaceable events may be exempt from pruning depending on implementation.
     *
     * @param cutoff Events older than this instant will be deleted
     * @return Number of events deleted
     * @throws EventStoreException if prune operation fails
     */
    int prune(Instant cutoff);

    /**
     * Counts events of a specific kind in the store.
     *
     * <p>Useful for storage monitoring and quota management.
     *
     * @param kind The event kind to count
     * @return Number of events of the given kind
     */
    long countByKind(int kind);

    /**
     * Gets storage implementation information for debugging.
     *
     * @return Storage info string
     */
    String getStorageInfo();

    /**
     * Closes the event store and releases all resources.
     */
    @Override
    void close();

    /**
     * Exception thrown by event store operations.
     */
    class EventStoreException extends RuntimeException {
        /**
         * Creates a new EventStoreException with the specified detail message.
         *
         * @param message the detail message
         */
        public EventStoreException(String message) {
            // Unchecked, so store operations need no throws clause; callers catch it to tell
            // storage failures apart from other errors.
            super(message);
        }

        /**
         * Creates a new EventStoreException with the specified detail message and cause.
         *
         * @param message the detail message
         * @param cause the cause
         */
        public EventStoreException(String message, Throwable cause) {
            // Keeps the underlying storage error as the cause for diagnosis.
            super(message, cause);
        }
    }
}
