// Stand-in for the nostr-java library type nostr.event.filter.EventFilter: the NIP-01 "ids" filter condition.
package nostr.event.filter;

import java.util.function.Predicate;

import nostr.event.impl.GenericEvent;

public class EventFilter implements Filterable {

    public static final String FILTER_KEY = "ids";

    private final GenericEvent event;

    public EventFilter(GenericEvent event) {
        this.event = event;
    }

    @Override
    public Predicate<GenericEvent> getPredicate() {
        return candidate -> event.getId() != null && event.getId().equals(candidate.getId());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getFilterable() {
        return (T) event;
    }

    @Override
    public String getFilterableValue() {
        return event.getId();
    }

    @Override
    public String getFilterKey() {
        return FILTER_KEY;
    }
}
