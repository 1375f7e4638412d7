// Stand-in for the nostr-java library type nostr.event.filter.IdentifierTagFilter: the NIP-01 "#d" filter condition.
package nostr.event.filter;

import java.util.function.Predicate;

import nostr.event.tag.IdentifierTag;
import nostr.event.impl.GenericEvent;

public class IdentifierTagFilter implements Filterable {

    public static final String FILTER_KEY = "#d";

    private final IdentifierTag identifierTag;

    public IdentifierTagFilter(IdentifierTag identifierTag) {
        this.identifierTag = identifierTag;
    }

    @Override
    public Predicate<GenericEvent> getPredicate() {
        return event -> TagMatch.hasTag(event, "d", getFilterableValue());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getFilterable() {
        return (T) identifierTag;
    }

    @Override
    public String getFilterableValue() {
        return identifierTag.getUuid();
    }

    @Override
    public String getFilterKey() {
        return FILTER_KEY;
    }
}
