package xyz.lanlevio.wallet.core.nostr.ports;

import java.util.List;

import nostr.event.impl.GenericEvent;

/**
 * Port interface for Nostr event search functionality (NIP-50).
 *
 * <p>Implementations provide text-based search across Nostr event content,
 * useful for discovering profiles, events, and other content by keywords.
 *
 * <p><b>Use Cases:</b>
 * <ul>
 *   <li>Find Cashu-enabled profiles by searching for "cashu" in metadata</li>
 *   <li>Search for specific merchants by name or description</li>
 *   <li>Discover relevant wallet providers</li>
 *   <li>Full-text search across all relay-stored events</li>
 * </ul>
 *
 * <p><b>Example:</b>
 * <pre>{@code
 * // Search for Cashu-enabled profiles
 * List<GenericEvent> cashuProfiles = searchService.searchProfiles("cashu merchant", 50);
 *
 * // Search for recent posts mentioning "bitcoin lightning"
 * List<GenericEvent> posts = searchService.searchContent("bitcoin lightning", 100);
 * }</pre>
 *
 * <p><b>Relay Support:</b>
 * Not all Nostr relays support NIP-50. Implementations should handle
 * graceful fallback when search is not supported (return empty list).
 */
public interface NostrSearchService {

    /**
     * Searches for any events matching the search query.
     *
     * @param query The search query (e.g., "cashu jungle wallet")
     * @param limit Maximum number of results to return
     * @return List of matching events (may be empty if search not supported or no results)
     */
    List<GenericEvent> searchContent(String query, int limit);

    /**
     * Searches for content events with offset pagination.
     *
     * @param query The search query
     * @param limit Maximum results per page
     * @param offset Number of results to skip
     * @return List of matching events
     */
    List<GenericEvent> searchContent(String query, int limit, int offset);

    /**
     * Searches for Nostr profiles matching the search query.
     *
     * <p>This method focuses on profile metadata events (kind 0),
     * searching within profile names, descriptions, and other metadata.
     *
     * @param query The search query (e.g., "cashu merchant")
     * @param limit Maximum number of profiles to return
     * @return List of matching profile events (kind 0)
     */
    List<GenericEvent> searchProfiles(String query, int limit);

    /**
     * Searches with additional constraints (e.g., limit to specific kinds).
     *
     * @param query The search query
     * @param filter Base filter with additional constraints (kinds, authors, etc.)
     * @param limit Maximum number of results
     * @return List of matching events
     */
    List<GenericEvent> search(String query, NostrEventFilter filter, int limit);
}
