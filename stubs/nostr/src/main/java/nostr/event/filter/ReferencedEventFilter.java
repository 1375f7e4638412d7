// Stand-in for the nostr-java library type nostr.event.filter.ReferencedEventFilter: the NIP-01 "#e" filter condition.
package nostr.event.filter;

import java.util.function.Predicate;

import nostr.event.tag.EventTag;
import nostr.event.impl.GenericEvent;

public class ReferencedEventFilter implements Filterable {

    public static final String FILTER_KEY = "#e";

    private final EventTag eventTag;

    public ReferencedEventFilter(EventTag eventTag) {
        this.eventTag = eventTag;
    }

    @Override
    public Predicate<GenericEvent> getPredicate() {
        return event -> TagMatch.hasTag(event, "e", getFilterableValue());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getFilterable() {
        return (T) eventTag;
    }

    @Override
    public String getFilterableValue() {
        return eventTag.getIdEvent();
    }

    @Override
    public String getFilterKey() {
        return FILTER_KEY;
    }
}
