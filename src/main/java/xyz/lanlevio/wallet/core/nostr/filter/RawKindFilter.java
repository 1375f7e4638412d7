package xyz.lanlevio.wallet.core.nostr.filter;

import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.function.Predicate;

import nostr.base.json.EventJsonMapper;
import nostr.event.filter.Filterable;
import nostr.event.impl.GenericEvent;

/**
 * A simple Filterable that filters by a raw integer kind value.
 * This allows filtering for any kind, including kinds that are not in nostr-java's
 * {@link nostr.base.Kind} enum.
 *
 * @see nostr.event.filter.KindFilter
 */
public class RawKindFilter implements Filterable {

    /**
     * Uses the same NIP-01 "kinds" key as the enum-based kind filter.
     */
    public static final String FILTER_KEY = "kinds";

    private final int kind;

    /**
     * Creates a filter for a specific kind value.
     *
     * @param kind The Nostr kind number to filter by
     */
    public RawKindFilter(int kind) {
        this.kind = kind;
    }

    public Predicate<GenericEvent> getPredicate() {
        // Compares by the numeric value, so this also matches kinds the enum cannot represent.
        return event -> event.getKind().intValue() == kind;
    }

    @Override
    public String getFilterKey() {
        return FILTER_KEY;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getFilterable() {
        // Unchecked cast: a caller that expects anything other than Integer gets a
        // ClassCastException at its own call site.
        return (T) Integer.valueOf(kind);
    }

    @Override
    public Integer getFilterableValue() {
        return kind;
    }

    @Override
    public void addToArrayNode(ArrayNode arrayNode) {
        // Appends the kind as one plain number to the given array. For example, kind 30078 adds
        // 30078.
        arrayNode.addAll(EventJsonMapper.mapper().createArrayNode().add(kind));
    }

    @Override
    public String toString() {
        return "RawKindFilter{kind=" + kind + '}';
    }
}
