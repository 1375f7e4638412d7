package xyz.lanlevio.wallet.core.nostr.relay;

import java.util.Collection;
import java.util.List;

/**
 * Strategy interface for selecting relays from a pool of available relays
 * based on operation type (publish, subscribe, query).
 */
public interface RelaySelectionPolicy {

    /**
     * Selects a subset of relays from the available pool for a specific operation.
     *
     * @param availableRelays collection of available relays
     * @param requestedCount  maximum number of relays to select
     * @param context         operation context (publish, subscribe, query)
     * @return list of selected relays
     */
    List<RelayConnection> select(
            Collection<RelayConnection> availableRelays,
            int requestedCount,
            SelectionContext context
    );

    /**
     * Context information for relay selection decisions.
     *
     * @param operationType the type of Nostr operation being performed
     * @param previousSelections optional list of recently used relay URLs (null becomes empty)
     */
    record SelectionContext(
            OperationType operationType,
            List<String> previousSelections
    ) {
        public SelectionContext {
            if (previousSelections == null) {
                previousSelections = List.of();
            } else {
                // The defensive copy makes the context immutable; List.copyOf throws if any
                // element is null.
                previousSelections = List.copyOf(previousSelections);
            }
        }

        public static SelectionContext forPublish() {
            return new SelectionContext(OperationType.PUBLISH, List.of());
        }

        public static SelectionContext forSubscribe() {
            return new SelectionContext(OperationType.SUBSCRIBE, List.of());
        }

        public static SelectionContext forQuery() {
            return new SelectionContext(OperationType.QUERY, List.of());
        }
    }

    /**
     * Types of Nostr operations that may require different relay selection strategies.
     */
    enum OperationType {
        /**
         * Publishing events to relays.
         */
        PUBLISH,

        /**
         * Subscribing to events from relays.
         */
        SUBSCRIBE,

        /**
         * Querying events from relays.
         */
        QUERY
    }
}
