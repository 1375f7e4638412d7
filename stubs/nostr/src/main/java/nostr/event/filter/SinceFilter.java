// Stand-in for the nostr-java library type nostr.event.filter.SinceFilter: the NIP-01 "since" filter condition.
package nostr.event.filter;

import java.util.function.Predicate;

import nostr.event.impl.GenericEvent;

public class SinceFilter implements Filterable {

    public static final String FILTER_KEY = "since";

    private final Long since;

    public SinceFilter(Long since) {
        this.since = since;
    }

    @Override
    public Predicate<GenericEvent> getPredicate() {
        return event -> event.getCreatedAt() != null && event.getCreatedAt() >= since;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getFilterable() {
        return (T) since;
    }

    @Override
    public Long getFilterableValue() {
        return since;
    }

    @Override
    public String getFilterKey() {
        return FILTER_KEY;
    }
}
