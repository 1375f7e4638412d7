// Stand-in for the nostr-java library type nostr.event.filter.Filterable: one condition of a NIP-01
// filter, under a filter key ("ids", "authors", "kinds", "#x", "since", "until").
package nostr.event.filter;

import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.function.Predicate;

import nostr.event.impl.GenericEvent;

public interface Filterable {

    /** Local match of an event against this condition. */
    Predicate<GenericEvent> getPredicate();

    /** The condition's typed value (an id, a key, a kind, a tag...). */
    <T> T getFilterable();

    /** The value as it is written in the filter JSON. */
    Object getFilterableValue();

    /** The NIP-01 filter key this condition belongs to. */
    String getFilterKey();

    /** Appends this condition's JSON value to the array of its filter key. */
    default void addToArrayNode(ArrayNode arrayNode) {
        Object value = getFilterableValue();
        if (value instanceof Integer i) {
            arrayNode.add(i);
        } else if (value instanceof Long l) {
            arrayNode.add(l);
        } else {
            arrayNode.add(String.valueOf(value));
        }
    }
}
