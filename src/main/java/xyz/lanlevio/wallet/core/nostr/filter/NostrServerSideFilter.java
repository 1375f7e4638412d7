package xyz.lanlevio.wallet.core.nostr.filter;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import nostr.event.filter.Filters;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;

/**
 * Value object wrapping nostr-java Filters (OR-groups). Cannot be used locally.
 */
public final class NostrServerSideFilter implements Predicate<NostrEvent> {

    private final List<Filters> filtersList;

    public NostrServerSideFilter(List<Filters> filtersList) {
        Objects.requireNonNull(filtersList, "filtersList");
        if (filtersList.isEmpty()) throw new IllegalArgumentException("filtersList cannot be empty");
        // List.copyOf rejects null elements and detaches the list from later changes by the
        // caller.
        this.filtersList = List.copyOf(filtersList);
    }

    public List<Filters> filtersList() { return Collections.unmodifiableList(filtersList); }

    /**
     * Accepts every event regardless of filtersList, so using this as a local predicate narrows
     * nothing.
     */
    @Override
    public boolean test(NostrEvent nostrEvent) {
        // Server-side filters must not be used for local logic.
        return true;
    }
}
