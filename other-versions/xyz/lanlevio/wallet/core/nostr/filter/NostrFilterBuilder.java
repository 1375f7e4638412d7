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

/**
 * Fluent builder for NIP-01 Nostr server-side filters using the {@code nostr.event.filter.*}
 * filter objects from nostr-java.
 * <p>
 * Use this to construct server-side filters sent to relays via REQ. Supports typical
 * NIP-01 fields (kinds, authors, ids, tag queries), time bounds (since/until),
 * limit, and simple OR (any-of) semantics via grouped filters.
 *
 * <h3>Basic example</h3>
 * <pre>{@code
 * NostrServerSideFilter f = NostrFilterBuilder
 *   .newBuilder()
 *   .kinds(1)                 // text notes
 *   .authors("<pubkey-hex>")
 *   .hashtags("cashu","nostr")
 *   .since(Instant.now().minus(Duration.ofHours(1)))
 *   .limit(200)
 *   .build();
 * }</pre>
 *
 * <h3>OR semantics via grouped filters</h3>
 * <pre>{@code
 * NostrServerSideFilter f = NostrFilterBuilder
 *   .newBuilder()
 *   .kinds(1).authors("<pk1>")
 *   .orGroup()                 // close current AND-group
 *   .kinds(1).authors("<pk2>") // second AND-group
 *   .build();
 * }</pre>
 *
 * <h3>Replaceable events addressing (kind 30000-39999)</h3>
 * <pre>{@code
 * NostrServerSideFilter f = NostrFilterBuilder
 *   .newBuilder()
 *   .kinds(30000)
 *   .address(30000, "<pubkey-hex>", "my-aggregate-id")
 *   .build();
 * }</pre>
 */
public final class NostrFilterBuilder {

    /**
     * Filters in one group are combined as AND. Each committed group becomes one Filters entry,
     * and separate entries act as OR.
     */
    private final List<Filterable> currentGroup = new ArrayList<>();
    private final List<Filters> groups = new ArrayList<>();
    /**
     * The limit is held apart from the group and attached only when the group is committed; it is
     * then reset, so it never carries over to the next group.
     */
    private Integer limit;

    private NostrFilterBuilder() {}

    /**
     * Creates a new builder instance.
     */
    public static NostrFilterBuilder newBuilder() {
        return new NostrFilterBuilder();
    }

    // --- Basic filters ---

    /**
     * Adds kind filters by numeric value.
     *
     * @param kinds event kinds as integers
     */
    public NostrFilterBuilder kinds(int... kinds) {
        Objects.requireNonNull(kinds, "kinds");
        for (int k : kinds) {
            // An int that matches no Kind is handled however Kind.valueOf handles it; nothing here
            // checks it first.
            currentGroup.add(new KindFilter(nostr.base.Kind.valueOf(k)));
        }
        return this;
    }

    /**
     * Adds kind filters using the Kind enum.
     */
    public NostrFilterBuilder kinds(Kind... kinds) {
        Objects.requireNonNull(kinds, "kinds");
        for (Kind k : kinds) {
            if (k != null) {
                currentGroup.add(new KindFilter(k));
            }
        }
        return this;
    }

    /**
     * Adds author filters by x-only pubkey hex (32-byte hex).
     */
    public NostrFilterBuilder authors(String... pubkeyHex) {
        Objects.requireNonNull(pubkeyHex, "pubkeyHex");
        for (String hex : pubkeyHex) {
            // Null or blank entries are skipped quietly. If every entry is skipped, no author
            // constraint is added at all, which widens the filter instead of rejecting the call.
            if (hex != null && !hex.isBlank()) {
                currentGroup.add(new AuthorFilter<>(new PublicKey(normalizeHex64(hex))));
            }
        }
        return this;
    }

    /**
     * Adds replaceable event identifier filters (NIP-33 "d" tag).
     */
    public NostrFilterBuilder identifiers(String... identifiers) {
        Objects.requireNonNull(identifiers, "identifiers");
        for (String id : identifiers) {
            if (id != null && !id.isBlank()) {
                currentGroup.add(new IdentifierTagFilter<>(new IdentifierTag(id)));
            }
        }
        return this;
    }

    /**
     * Adds replaceable event address filter (30000-39999) by kind, author and id.
     */
    public NostrFilterBuilder address(int kind, String pubkeyHex, String identifier) {
        Objects.requireNonNull(pubkeyHex, "pubkeyHex");
        Objects.requireNonNull(identifier, "identifier");
        // No relay hint is given, so the tag is built with a null relay.
        AddressTag a = new AddressTag(kind, new PublicKey(normalizeHex64(pubkeyHex)),
                new IdentifierTag(identifier), null);
        currentGroup.add(new AddressTagFilter<>(a));
        return this;
    }

    /**
     * Adds replaceable event address filter (30000-39999) by kind, author and id with relay hint.
     */
    public NostrFilterBuilder address(int kind, String pubkeyHex, String identifier, String relayUrl) {
        Objects.requireNonNull(pubkeyHex, "pubkeyHex");
        Objects.requireNonNull(identifier, "identifier");
        Objects.requireNonNull(relayUrl, "relayUrl");
        AddressTag a = new AddressTag(kind, new PublicKey(normalizeHex64(pubkeyHex)),
                new IdentifierTag(identifier), new Relay(relayUrl));
        currentGroup.add(new AddressTagFilter<>(a));
        return this;
    }

    /**
     * Adds event ID filters.
     */
    public NostrFilterBuilder ids(String... eventIds) {
        Objects.requireNonNull(eventIds, "eventIds");
        for (String id : eventIds) {
            if (id != null && !id.isBlank()) {
                // The id is wrapped in a GenericEvent only so EventFilter can match on its id.
                currentGroup.add(new EventFilter<>(new GenericEvent(normalizeHex64(id))));
            }
        }
        return this;
    }

    /**
     * Sets since (inclusive) lower bound timestamp.
     */
    public NostrFilterBuilder since(Instant since) {
        Objects.requireNonNull(since, "since");
        // The bound is truncated to whole seconds, which is the timestamp unit used in Nostr
        // filters.
        currentGroup.add(new SinceFilter(since.getEpochSecond()));
        return this;
    }

    /**
     * Sets until (inclusive) upper bound timestamp.
     */
    public NostrFilterBuilder until(Instant until) {
        Objects.requireNonNull(until, "until");
        currentGroup.add(new UntilFilter(until.getEpochSecond()));
        return this;
    }

    /**
     * Adds a per-filter limit. Note: if using OR semantics with multiple groups,
     * the limit will apply to the current group only.
     */
    public NostrFilterBuilder limit(int limit) {
        // Zero and negative values throw. A second call before the group is committed replaces the
        // first value.
        if (limit <= 0) {
            throw new IllegalArgumentException("limit must be positive");
        }
        this.limit = limit;
        return this;
    }

    // --- Tag queries ---

    /**
     * Filter by events referenced via e tags.
     */
    public NostrFilterBuilder referencedEvents(String... eventIds) {
        Objects.requireNonNull(eventIds, "eventIds");
        for (String id : eventIds) {
            if (id != null && !id.isBlank()) {
                currentGroup.add(new ReferencedEventFilter(new EventTag(normalizeHex64(id))));
            }
        }
        return this;
    }

    /**
     * Filter by events referenced via p tags.
     */
    public NostrFilterBuilder referencedPubKeys(String... pubkeyHex) {
        Objects.requireNonNull(pubkeyHex, "pubkeyHex");
        for (String hex : pubkeyHex) {
            if (hex != null && !hex.isBlank()) {
                currentGroup.add(new ReferencedPublicKeyFilter(new PubKeyTag(new PublicKey(normalizeHex64(hex)))));
            }
        }
        return this;
    }

    /**
     * Filter by hashtags (t tag).
     */
    public NostrFilterBuilder hashtags(String... tags) {
        Objects.requireNonNull(tags, "tags");
        for (String t : tags) {
            if (t != null && !t.isBlank()) {
                currentGroup.add(new HashtagTagFilter(new HashtagTag(t)));
            }
        }
        return this;
    }

    /**
     * Generic tag query: one-letter tag with one value, e.g. (#x, "value").
     */
    public NostrFilterBuilder tag(String tagCodeWithHash, String value) {
        Objects.requireNonNull(tagCodeWithHash, "tagCodeWithHash");
        Objects.requireNonNull(value, "value");
        // The tag code and value are passed through unchanged; neither null check looks at the
        // format.
        currentGroup.add(new GenericTagQueryFilter(new GenericTagQuery(tagCodeWithHash, value)));
        return this;
    }

    /**
     * Filter by geohashes (g tag).
     */
    public NostrFilterBuilder geohashes(String... geohashes) {
        Objects.requireNonNull(geohashes, "geohashes");
        for (String g : geohashes) {
            if (g != null && !g.isBlank()) {
                currentGroup.add(new GeohashTagFilter(new GeohashTag(g)));
            }
        }
        return this;
    }

    /**
     * Filter by URLs (r tag).
     */
    public NostrFilterBuilder urls(String... urls) {
        Objects.requireNonNull(urls, "urls");
        for (String u : urls) {
            if (u != null && !u.isBlank()) {
                currentGroup.add(new UrlTagFilter(new UrlTag(u)));
            }
        }
        return this;
    }

    /**
     * Filter by votes (v tag).
     */
    public NostrFilterBuilder votes(int... votes) {
        Objects.requireNonNull(votes, "votes");
        for (int v : votes) {
            // Every int is accepted; none is skipped.
            currentGroup.add(new VoteTagFilter(new VoteTag(v)));
        }
        return this;
    }

    // --- Filters composition ---

    /**
     * Starts a new OR group. Subsequent calls will be added to the new group
     * until {@link #orGroup()} or {@link #build()} is called again.
     */
    public NostrFilterBuilder orGroup() {
        // Calling this with an empty current group does nothing, so repeated calls never create
        // empty groups.
        commitCurrentGroup();
        return this;
    }

    /**
     * Builds the server-side filter, committing any pending group.
     */
    public NostrServerSideFilter build() {
        // Commit first so the last open group is counted in the emptiness check.
        commitCurrentGroup();
        if (groups.isEmpty()) {
            // Thrown when every call added nothing, for example when all ids were blank, as well
            // as when nothing was called.
            throw new IllegalStateException("No filters configured");
        }
        // The groups list is handed over as is; reusing this builder afterwards adds to that same
        // list.
        return new NostrServerSideFilter(groups);
    }

    private void commitCurrentGroup() {
        // An empty group is dropped together with its pending limit, so a limit set with no
        // filters in the group is kept until the next commit.
        if (currentGroup.isEmpty()) {
            return;
        }
        // Filters receives currentGroup, which is cleared just below; this is correct only if
        // Filters keeps its own copy of the list.
        Filters f = new Filters(currentGroup);
        if (limit != null) {
            f.setLimit(limit);
        }
        groups.add(f);
        currentGroup.clear();
        limit = null;
    }

    // --- Convenience factories ---

    /**
     * Convenience: kind 1 (text notes) by a set of authors since a timestamp.
     */
    public static NostrServerSideFilter textNotesByAuthorsSince(Collection<String> authorHex,
                                                                Instant since,
                                                                int limit) {
        Objects.requireNonNull(authorHex, "authorHex");
        Objects.requireNonNull(since, "since");
        // Null entries are removed here, but blank strings are normalized to all zeros, so they
        // pass the blank check in authors.
        String[] authors = authorHex.stream().filter(Objects::nonNull)
                .map(NostrFilterBuilder::normalizeHex64)
                .toArray(String[]::new);
        // The limit is checked inside the chain, so a non-positive value throws
        // IllegalArgumentException from here.
        return NostrFilterBuilder.newBuilder()
                .kinds(Kind.TEXT_NOTE)
                .authors(authors)
                .since(since)
                .limit(limit)
                .build();
    }

    /**
     * Convenience: by event ids.
     */
    public static NostrServerSideFilter eventsByIds(String... eventIds) {
        Objects.requireNonNull(eventIds, "eventIds");
        // Blank ids turn into 64 zeros after normalization and are then kept as filters, not
        // skipped.
        String[] ids = Arrays.stream(eventIds).filter(Objects::nonNull)
                .map(NostrFilterBuilder::normalizeHex64)
                .toArray(String[]::new);
        return NostrFilterBuilder.newBuilder().ids(ids).build();
    }

    /**
     * Convenience: a replaceable event address (kind 30000-39999) by author and id.
     */
    public static NostrServerSideFilter addressBy(int kind, String authorPubkeyHex, String identifier) {
        // Normalizing happens twice, once here and once inside address; running it again leaves
        // the string unchanged. A null author throws NullPointerException from trim.
        return NostrFilterBuilder.newBuilder().address(kind, normalizeHex64(authorPubkeyHex), identifier).build();
    }

    /**
     * Convenience: a replaceable event address (kind 30000-39999) by author and id with relay hint.
     */
    public static NostrServerSideFilter addressBy(int kind, String authorPubkeyHex, String identifier, String relayUrl) {
        return NostrFilterBuilder.newBuilder().address(kind, normalizeHex64(authorPubkeyHex), identifier, relayUrl).build();
    }

    // Normalize a hex string to 64 lowercase hex chars (left-pad with zeros). Accepts optional 0x prefix.
    private static String normalizeHex64(String hex) {
        // Surrounding whitespace is removed before the prefix check, so " 0xAB" is read as "ab".
        String s = hex.trim();
        if (s.startsWith("0x") || s.startsWith("0X")) {
            s = s.substring(2);
        }
        s = s.toLowerCase();
        // Strings of 64 or more characters are returned as they are, not truncated, and the
        // characters are never checked to be hex.
        if (s.length() >= 64) {
            return s;
        }
        StringBuilder sb = new StringBuilder(64);
        // Zeros are added on the left, so "ab" becomes 62 zeros followed by "ab", 64 characters in
        // total.
        for (int i = 0; i < 64 - s.length(); i++) {
            sb.append('0');
        }
        sb.append(s);
        return sb.toString();
    }
}
