// Stand-in for the nostr-java library type nostr.event.filter.KindFilter: the NIP-01 "kinds" filter condition.
package nostr.event.filter;

import java.util.function.Predicate;

import nostr.base.Kind;
import nostr.event.impl.GenericEvent;

public class KindFilter implements Filterable {

    public static final String FILTER_KEY = "kinds";

    private final Kind kind;

    public KindFilter(Kind kind) {
        this.kind = kind;
    }

    @Override
    public Predicate<GenericEvent> getPredicate() {
        return event -> event.getKind() != null && event.getKind().intValue() == kind.getValue();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getFilterable() {
        return (T) kind;
    }

    @Override
    public Integer getFilterableValue() {
        return kind.getValue();
    }

    @Override
    public String getFilterKey() {
        return FILTER_KEY;
    }
}
