/*
 * Collects NIP-01 filter conditions into a list of groups and wraps them in a
 * NostrServerSideFilter. Each condition method validates its arguments, turns them into nostr-java
 * Filterable objects and appends them to the group being built, normalizing hex keys and ids
 * first. orGroup() and build() close that group into a Filters object, and a relay treats the
 * separate groups as alternatives. limit() applies only to the group that is open when it is
 * closed. The static helpers run a whole builder chain for common queries and return the built
 * filter directly.
 */
package xyz.lanlevio.wallet.core.nostr.filter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import nostr.base.GenericTagQuery;
import nostr.base.Kind;
import nostr.base.PublicKey;
import nostr.base.Relay;
import nostr.event.filter.AddressTagFilter;
import nostr.event.filter.AuthorFilter;
import nostr.event.filter.EventFilter;
import nostr.event.filter.Filterable;
import nostr.event.filter.Filters;
import nostr.event.filter.GenericTagQueryFilter;
import nostr.event.filter.GeohashTagFilter;
import nostr.event.filter.HashtagTagFilter;
import nostr.event.filter.IdentifierTagFilter;
import nostr.event.filter.KindFilter;
import nostr.event.filter.ReferencedEventFilter;
import nostr.event.filter.ReferencedPublicKeyFilter;
import nostr.event.filter.SinceFilter;
import nostr.event.filter.UntilFilter;
import nostr.event.filter.UrlTagFilter;
import nostr.event.filter.VoteTagFilter;
import nostr.event.impl.GenericEvent;
import nostr.event.tag.AddressTag;
import nostr.event.tag.EventTag;
import nostr.event.tag.GeohashTag;
import nostr.event.tag.HashtagTag;
import nostr.event.tag.IdentifierTag;
import nostr.event.tag.PubKeyTag;
import nostr.event.tag.UrlTag;
import nostr.event.tag.VoteTag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Typesafe builder for client-side configuration of NIP-01 filters.
 * Produces a {@link NostrServerSideFilter}; local callers are not influenced by these filters.
 * OR-groups are defined by invoking {@link #orGroup()} after a complete filter set.
 */
public final class NostrFilterBuilder {

    private static final Logger log = LoggerFactory.getLogger(NostrFilterBuilder.class);

    /**
     * Conditions of the open group. Each call appends to it, and commitCurrentGroup empties it
     * after wrapping it in a Filters.
     */
    private final List<Filterable> currentGroup = new ArrayList<>();
    /**
     * Closed groups in the order they were committed. build() hands them all to
     * NostrServerSideFilter.
     */
    private final List<Filters> groups = new ArrayList<>();
    /**
     * Pending limit for the open group. Null means no limit, and it is cleared on every commit, so
     * it never carries into the next group.
     */
    private Integer limit;

    private NostrFilterBuilder() {}

    public static NostrFilterBuilder newBuilder() { return new NostrFilterBuilder(); }

    public NostrFilterBuilder kinds(int... kinds) {
        Objects.requireNonNull(kinds, "kinds");
        for (int k : kinds) {
            // When Kind.valueOf yields null, the number is kept as is through RawKindFilter, so
            // kinds outside the enum can still be queried.
            Kind kind = Kind.valueOf(k);
            if (kind != null) {
                currentGroup.add(new KindFilter(kind));
            } else {
                // Fallback for kinds missing from the Kind enum
                log.trace("Unknown kind value {}, using raw kind filter", k);
                currentGroup.add(new RawKindFilter(k));
            }
        }
        return this;
    }

    public NostrFilterBuilder kinds(Kind... kinds) {
        Objects.requireNonNull(kinds, "kinds");
        // Null entries are skipped silently; an empty array adds nothing.
        for (Kind k : kinds) if (k != null) currentGroup.add(new KindFilter(k));
        return this;
    }

    public NostrFilterBuilder authors(String... pubkeyHex) {
        Objects.requireNonNull(pubkeyHex, "pubkeyHex");
        for (String hex : pubkeyHex) {
            // Null and blank keys are skipped. Any other key is normalized to 64 lowercase hex
            // characters before it is wrapped.
            if (hex != null && !hex.isBlank()) {
                currentGroup.add(new AuthorFilter(new PublicKey(normalizeHex64(hex))));
            }
        }
        return this;
    }

    public NostrFilterBuilder identifiers(String... identifiers) {
        Objects.requireNonNull(identifiers, "identifiers");
        for (String id : identifiers) {
            if (id != null && !id.isBlank()) {
                currentGroup.add(new IdentifierTagFilter(new IdentifierTag(id)));
            }
        }
        return this;
    }

    public NostrFilterBuilder address(int kind, String pubkeyHex, String identifier) {
        Objects.requireNonNull(pubkeyHex, "pubkeyHex");
        Objects.requireNonNull(identifier, "identifier");
        // This overload passes a null relay to AddressTag. The four-argument overload requires a
        // non-null relay URL.
        AddressTag tag = new AddressTag(kind, new PublicKey(normalizeHex64(pubkeyHex)), new IdentifierTag(identifier), null);
        currentGroup.add(new AddressTagFilter(tag));
        return this;
    }

    public NostrFilterBuilder address(int kind, String pubkeyHex, String identifier, String relayUrl) {
        Objects.requireNonNull(pubkeyHex, "pubkeyHex");
        Objects.requireNonNull(identifier, "identifier");
        Objects.requireNonNull(relayUrl, "relayUrl");
        AddressTag tag = new AddressTag(kind, new PublicKey(normalizeHex64(pubkeyHex)), new IdentifierTag(identifier), new Relay(relayUrl));
        currentGroup.add(new AddressTagFilter(tag));
        return this;
    }

    public NostrFilterBuilder ids(String... eventIds) {
        Objects.requireNonNull(eventIds, "eventIds");
        for (String id : eventIds) {
            if (id != null && !id.isBlank()) {
                // EventFilter matches by the id carried in a GenericEvent
                currentGroup.add(new EventFilter(new GenericEvent(normalizeHex64(id))));
            }
        }
        return this;
    }

    public NostrFilterBuilder since(Instant since) {
        Objects.requireNonNull(since, "since");
        // Only whole seconds are kept, because getEpochSecond floors. For example, an instant at
        // 1.9 s becomes 1.
        currentGroup.add(new SinceFilter(since.getEpochSecond()));
        return this;
    }

    public NostrFilterBuilder until(Instant until) {
        Objects.requireNonNull(until, "until");
        currentGroup.add(new UntilFilter(until.getEpochSecond()));
        return this;
    }

    public NostrFilterBuilder limit(int limit) {
        // Zero and negatives are rejected. A second call before the group closes overwrites the
        // first. For example, kinds(1).limit(10).orGroup().kinds(7) gives the first group limit 10
        // and the second none.
        if (limit <= 0) throw new IllegalArgumentException("limit must be positive");
        this.limit = limit;
        return this;
    }

    public NostrFilterBuilder referencedEvents(String... eventIds) {
        Objects.requireNonNull(eventIds, "eventIds");
        for (String id : eventIds) {
            if (id != null && !id.isBlank()) {
                currentGroup.add(new ReferencedEventFilter(new EventTag(normalizeHex64(id))));
            }
        }
        return this;
    }

    public NostrFilterBuilder referencedPubKeys(String... pubkeyHex) {
        Objects.requireNonNull(pubkeyHex, "pubkeyHex");
        for (String hex : pubkeyHex) {
            if (hex != null && !hex.isBlank()) {
                currentGroup.add(new ReferencedPublicKeyFilter(new PubKeyTag(new PublicKey(normalizeHex64(hex)))));
            }
        }
        return this;
    }

    public NostrFilterBuilder hashtags(String... tags) {
        Objects.requireNonNull(tags, "tags");
        for (String t : tags) if (t != null && !t.isBlank()) currentGroup.add(new HashtagTagFilter(new HashtagTag(t)));
        return this;
    }

    public NostrFilterBuilder tag(String tagCodeWithHash, String value) {
        Objects.requireNonNull(tagCodeWithHash, "tagCodeWithHash");
        Objects.requireNonNull(value, "value");
        // Unlike the other tag methods, blank values are accepted here, and the tag code is passed
        // exactly as given.
        currentGroup.add(new GenericTagQueryFilter(new GenericTagQuery(tagCodeWithHash, value)));
        return this;
    }

    public NostrFilterBuilder geohashes(String... geohashes) {
        Objects.requireNonNull(geohashes, "geohashes");
        for (String g : geohashes) if (g != null && !g.isBlank()) currentGroup.add(new GeohashTagFilter(new GeohashTag(g)));
        return this;
    }

    public NostrFilterBuilder urls(String... urls) {
        Objects.requireNonNull(urls, "urls");
        for (String u : urls) if (u != null && !u.isBlank()) currentGroup.add(new UrlTagFilter(new UrlTag(u)));
        return this;
    }

    public NostrFilterBuilder votes(int... votes) {
        Objects.requireNonNull(votes, "votes");
        // Every int is added as given, with no filtering or range check.
        for (int v : votes) currentGroup.add(new VoteTagFilter(new VoteTag(v)));
        return this;
    }

    /** Start a new OR-group for subsequent conditions. */
    public NostrFilterBuilder orGroup() {
        // If the open group is empty, this does nothing, so repeated orGroup() calls never create
        // empty groups.
        commitCurrentGroup();
        return this;
    }

    public NostrServerSideFilter build() {
        commitCurrentGroup();
        // Throws when no condition was added since construction, for example when every id passed
        // to eventsByIds was null.
        if (groups.isEmpty()) throw new IllegalStateException("No filters configured");
        return new NostrServerSideFilter(groups);
    }

    private void commitCurrentGroup() {
        if (currentGroup.isEmpty()) return;
        Filters f = new Filters(currentGroup);
        // The limit is attached only when one was set for this group.
        if (limit != null) f.setLimit(limit);
        groups.add(f);
        // The group is cleared only after it has been wrapped and added.
        currentGroup.clear();
        limit = null; // reset per-group overrides
    }

    // ========== Convenience helpers ==========

    public static NostrServerSideFilter textNotesByAuthorsSince(Collection<String> authorHex, Instant since, int limit) {
        Objects.requireNonNull(authorHex, "authorHex");
        Objects.requireNonNull(since, "since");
        // Null authors are dropped before normalization. The limit is checked by limit(), so zero
        // or a negative value throws IllegalArgumentException. If the collection is empty, the
        // group holds only the kind and since conditions.
        String[] authors = authorHex.stream().filter(Objects::nonNull).map(NostrFilterBuilder::normalizeHex64).toArray(String[]::new);
        return NostrFilterBuilder.newBuilder()
                .kinds(Kind.TEXT_NOTE)
                .authors(authors)
                .since(since)
                .limit(limit)
                .build();
    }

    public static NostrServerSideFilter eventsByIds(String... eventIds) {
        Objects.requireNonNull(eventIds, "eventIds");
        // If the array is empty or every entry is null, ids() adds nothing and build() throws
        // IllegalStateException.
        String[] ids = Arrays.stream(eventIds).filter(Objects::nonNull).map(NostrFilterBuilder::normalizeHex64).toArray(String[]::new);
        return NostrFilterBuilder.newBuilder()
                .ids(ids)
                .build();
    }

    public static NostrServerSideFilter addressBy(int kind, String authorPubkeyHex, String identifier) {
        // The key is normalized here and again inside address. This is harmless because
        // normalizing an already normalized key returns it unchanged.
        return newBuilder().address(kind, normalizeHex64(authorPubkeyHex), identifier).build();
    }

    public static NostrServerSideFilter addressBy(int kind, String authorPubkeyHex, String identifier, String relayUrl) {
        return newBuilder().address(kind, normalizeHex64(authorPubkeyHex), identifier, relayUrl).build();
    }

    // Strip an optional 0x prefix, lowercase, and left-pad with zeros to 64 chars if shorter
    private static String normalizeHex64(String hex) {
        String s = hex.trim();
        // Only a leading 0x or 0X is stripped. Other characters are not checked to be hex.
        if (s.startsWith("0x") || s.startsWith("0X")) {
            s = s.substring(2);
        }
        s = s.toLowerCase();
        // Strings of 64 or more characters are returned without truncation.
        if (s.length() >= 64) return s;
        StringBuilder sb = new StringBuilder(64);
        // Left-pads with zeros. For example, "0xABC" becomes "abc" and then 61 zeros followed by
        // "abc".
        for (int i = 0; i < 64 - s.length(); i++) sb.append('0');
        sb.append(s);
        return sb.toString();
    }
}
