// Stand-in for the nostr-java library type nostr.event.filter.GenericTagQueryFilter: a NIP-01 "#x"
// tag condition taken from a GenericTagQuery.
package nostr.event.filter;

import java.util.function.Predicate;

import nostr.base.GenericTagQuery;
import nostr.event.impl.GenericEvent;

public class GenericTagQueryFilter implements Filterable {

    private final GenericTagQuery genericTagQuery;

    public GenericTagQueryFilter(GenericTagQuery genericTagQuery) {
        this.genericTagQuery = genericTagQuery;
    }

    @Override
    public Predicate<GenericEvent> getPredicate() {
        return event -> TagMatch.hasTag(event, getFilterKey().substring(1), getFilterableValue());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getFilterable() {
        return (T) genericTagQuery;
    }

    @Override
    public String getFilterableValue() {
        return genericTagQuery.getValue();
    }

    /** The query key, always with one leading '#'. */
    @Override
    public String getFilterKey() {
        String name = genericTagQuery.getTagName();
        return name.startsWith("#") ? name : "#" + name;
    }
}
