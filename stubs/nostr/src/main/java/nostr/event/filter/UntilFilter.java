// Stand-in for the nostr-java library type nostr.event.filter.UntilFilter: the NIP-01 "until" filter condition.
package nostr.event.filter;

import java.util.function.Predicate;

import nostr.event.impl.GenericEvent;

public class UntilFilter implements Filterable {

    public static final String FILTER_KEY = "until";

    private final Long until;

    public UntilFilter(Long until) {
        this.until = until;
    }

    @Override
    public Predicate<GenericEvent> getPredicate() {
        return event -> event.getCreatedAt() != null && event.getCreatedAt() <= until;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getFilterable() {
        return (T) until;
    }

    @Override
    public Long getFilterableValue() {
        return until;
    }

    @Override
    public String getFilterKey() {
        return FILTER_KEY;
    }
}
