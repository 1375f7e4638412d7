package xyz.lanlevio.wallet.core.nostr.ports;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * Value object representing filter criteria for querying Nostr events from cache or relay.
 *
 * <p>NIP-01 compliant subset of Nostr filter specification.
 *
 * <p><b>Example:</b>
 * <pre>{@code
 * // Query events by public key (NIP-01 'authors' filter)
 * NostrEventFilter filter = NostrEventFilter.builder()
 *     .kinds(10019)
 *     .authors(walletPublicKey)  // Query by single pubkey
 *     .dTag("cashu-wallet")
 *     .limit(1)
 *     .build();
 *
 * // Query by multiple public keys
 * NostrEventFilter filter = NostrEventFilter.builder()
 *     .authors(pubkey1, pubkey2, pubkey3)
 *     .kinds(0)
 *     .build();
 *
 * // Full-text search for content
 * NostrEventFilter filter = NostrEventFilter.builder()
 *     .kinds(0)  // Metadata events
 *     .search("cashu")  // Search for "cashu" in content
 *     .limit(50)
 *     .build();
 *
 * // Query with time range
 * NostrEventFilter filter = NostrEventFilter.builder()
 *     .kinds(10019)
 *     .authors(pubkey)
 *     .since(Instant.now().minus(Duration.ofDays(7)))
 *     .build();
 * }</pre>
 *
 * @see NostrEventFilterBuilder
 */
public interface NostrEventFilter {
    /**
     * Creates a new builder for constructing event filters.
     * 
     * @return New filter builder
     */
    static NostrEventFilterBuilder builder() {
        // Each call returns a fresh builder, so filters built from separate calls share no mutable
        // state.
        return new NostrEventFilterBuilder();
    }
    
    /**
     * Get event kinds to filter by (NIP-01 'kinds' field).
     *
     * @return Array of kind numbers, or empty if not filtering by kind
     */
    Optional<int[]> kinds();
    
    /**
     * Get public keys (authors) to filter by (NIP-01 'authors' field).
     * Matches events where the pubkey field equals one of these values.
     *
     * @return Array of hex-encoded public keys (64 chars each), or empty if not filtering
     */
    Optional<String[]> authors();
    
    /**
     * Get event IDs to filter by (NIP-01 'ids' field).
     * Matches events where the id field equals one of these values.
     *
     * @return Array of event IDs, or empty if not filtering by ID
     */
    Optional<String[]> ids();

    /**
     * Get the tag filters map. Keys are tag names (without # prefix),
     * values are arrays of tag values to match.
     *
     * @return Optional map of tag name to values
     */
    Optional<Map<String, String[]>> tags();

    /**
     * Get the earliest timestamp for events to include.
     * 
     * @return Optional earliest timestamp
     */
    Optional<Instant> since();
    
    /**
     * Get the latest timestamp for events to include.
     * 
     * @return Optional latest timestamp
     */
    Optional<Instant> until();
    
    /**
     * Get the full-text search query (NIP-50 'search' field).
     * Searches event content for the given text/phrase.
     *
     * @return Optional search term
     */
    Optional<String> search();
    
    /**
     * Get the maximum number of events to return.
     * 
     * @return Optional event limit
     */
    OptionalInt limit();
}
