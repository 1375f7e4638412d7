// Stand-in for the nostr-java library type nostr.event.filter.AddressTagFilter: the NIP-01 "#a" filter condition.
package nostr.event.filter;

import java.util.function.Predicate;

import nostr.event.tag.AddressTag;
import nostr.event.impl.GenericEvent;

public class AddressTagFilter implements Filterable {

    public static final String FILTER_KEY = "#a";

    private final AddressTag addressTag;

    public AddressTagFilter(AddressTag addressTag) {
        this.addressTag = addressTag;
    }

    @Override
    public Predicate<GenericEvent> getPredicate() {
        return event -> TagMatch.hasTag(event, "a", getFilterableValue());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getFilterable() {
        return (T) addressTag;
    }

    @Override
    public String getFilterableValue() {
        return addressTag.getCoordinate();
    }

    @Override
    public String getFilterKey() {
        return FILTER_KEY;
    }
}
