// Stand-in for the nostr-java library type nostr.event.filter.GeohashTagFilter: the NIP-01 "#g" filter condition.
package nostr.event.filter;

import java.util.function.Predicate;

import nostr.event.tag.GeohashTag;
import nostr.event.impl.GenericEvent;

public class GeohashTagFilter implements Filterable {

    public static final String FILTER_KEY = "#g";

    private final GeohashTag geohashTag;

    public GeohashTagFilter(GeohashTag geohashTag) {
        this.geohashTag = geohashTag;
    }

    @Override
    public Predicate<GenericEvent> getPredicate() {
        return event -> TagMatch.hasTag(event, "g", getFilterableValue());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getFilterable() {
        return (T) geohashTag;
    }

    @Override
    public String getFilterableValue() {
        return geohashTag.getLocation();
    }

    @Override
    public String getFilterKey() {
        return FILTER_KEY;
    }
}
