package xyz.lanlevio.wallet.storage.nostrdb;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import nostr.event.filter.Filters;
import nostr.event.impl.GenericEvent;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.adapter.NostrEventAdapter;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;
import xyz.lanlevio.wallet.core.nostr.ports.ChunkReassemblyService;
import xyz.lanlevio.wallet.core.nostr.ports.NostrEventFilter;
import xyz.lanlevio.wallet.core.nostr.ports.NostrEventFilterBuilder;
import xyz.lanlevio.wallet.core.nostr.ports.NostrEventStore;

/**
 * Decorator that adds local caching to a NostrGatewayService.
 *
 * <p>Queries combine events from the local nostrdb cache with events from relays,
 * and events received from relays are stored in the local cache.</p>
 *
 * <h3>Query Strategy (queryEventsWithCache)</h3>
 * <ol>
 *   <li>Query local cache for matching events</li>
 *   <li>Query connected relays and merge results</li>
 *   <li>Store relay results to local cache</li>
 *   <li>Return merged results (deduplicated by event ID)</li>
 * </ol>
 *
 * <p>The deprecated overload skips the relay query when the local cache holds
 * fresh data (within the freshness threshold).</p>
 *
 * <h3>Subscription Strategy (subscribeWithCache)</h3>
 * <ol>
 *   <li>Subscribe to relays normally</li>
 *   <li>Cache incoming events to local database</li>
 *   <li>Deliver events to the consumer callback</li>
 * </ol>
 */
@Slf4j
public class CachingNostrGatewayDecorator {

    /**
     * The delegate is always queried in the primary query path; the cache never replaces it there.
     */
    private final NostrGatewayService delegate;
    private final NostrEventStore eventStore;
    /**
     * May be null, in which case local queries read the store directly without chunk reassembly.
     */
    private final ChunkReassemblyService chunkReassemblyService;

    /**
     * How long local cache data is considered "fresh".
     * If the cache has events within this duration, the legacy query skips the relay query.
     */
    private final Duration localCacheFreshness;

    /**
     * Optional and volatile so it can be attached after construction from another thread; null
     * disables query timing.
     */
    @Setter
    private volatile NostrdbMetrics metrics;

    /**
     * Creates a new CachingNostrGatewayDecorator with default settings.
     *
     * @param delegate the underlying gateway to delegate to
     * @param eventStore the local event store for caching
     * @param chunkReassemblyService optional chunk service for large message handling
     */
    public CachingNostrGatewayDecorator(
            NostrGatewayService delegate,
            NostrEventStore eventStore,
            ChunkReassemblyService chunkReassemblyService) {
        // A five-minute window only affects the deprecated query overload.
        this(delegate, eventStore, chunkReassemblyService, Duration.ofMinutes(5));
    }

    /**
     * Creates a new CachingNostrGatewayDecorator with custom freshness threshold.
     *
     * @param delegate the underlying gateway to delegate to
     * @param eventStore the local event store for caching
     * @param chunkReassemblyService optional chunk service for large message handling
     * @param localCacheFreshness how long cache data is considered fresh
     */
    public CachingNostrGatewayDecorator(
            NostrGatewayService delegate,
            NostrEventStore eventStore,
            ChunkReassemblyService chunkReassemblyService,
            Duration localCacheFreshness) {
        this.delegate = delegate;
        this.eventStore = eventStore;
        this.chunkReassemblyService = chunkReassemblyService;
        this.localCacheFreshness = localCacheFreshness;
    }

    /**
     * Queries events with local cache optimization.
     *
     * <p>This is the primary query method: it checks the local cache first, then
     * queries relays and merges their results. Events from relays are automatically cached.</p>
     *
     * @param filter filter conditions for local and relay queries
     * @param rawKinds kinds used for the local query when the filter has no branches
     * @param rawAuthors authors used for the local query when the filter has no branches
     * @param limit maximum number of local results
     * @param timeout query timeout
     * @return list of matching events from cache and/or relays
     */
    public List<NostrEvent> queryEventsWithCache(
            NostrServerSideFilter filter, int[] rawKinds, String[] rawAuthors, int limit, Duration timeout) {
        log.debug("nostrdb_cache query_start timeout_ms={} raw_kinds={} raw_authors={} limit={}", timeout.toMillis(),
                rawKinds != null ? Arrays.toString(rawKinds) : "none",
                rawAuthors != null ? rawAuthors.length : 0,
                limit);

        long startTime = System.currentTimeMillis();
        // Holds IDs of every event already placed in results, so local and relay copies of one
        // event yield one entry.
        Set<String> seenIds = new HashSet<>();
        List<NostrEvent> results = new ArrayList<>();

        try {
            // A local failure is logged and swallowed, so the relay query still runs and the
            // caller gets relay results alone.
            List<NostrEvent> localEvents = queryLocalMatchingServerFilter(filter, rawKinds, rawAuthors, limit);
            for (NostrEvent event : localEvents) {
                if (seenIds.add(event.id())) {
                    results.add(event);
                }
            }
            log.debug("nostrdb_cache raw_query local_results count={}", localEvents.size());
        } catch (Exception e) {
            log.warn("nostrdb_cache raw_query local_query_failed error={}", e.getMessage());
        }

        // Pruning needs both flags: if the relay threw, relayConsulted stays false and local
        // replaceables are kept as they are.
        boolean relayConsulted = false;
        boolean relayTruncated = false;
        java.util.Set<String> relayIds = new java.util.HashSet<>();
        try {
            // The relay sees the whole filter; limit only caps the local query and the truncation
            // test below.
            final List<NostrEvent> relayEvents = delegate.queryEvents(filter, timeout);
            relayConsulted = true;
            // If relay returned the full limited result set, it was likely truncated
            // and we cannot safely infer the full set of addressable replaceables.
            relayTruncated = (limit > 0) && (relayEvents.size() >= limit);
            for (NostrEvent relayEvent : relayEvents) {
                // Blank or null IDs are left out, so such events can never mark a local
                // replaceable as still current.
                if (relayEvent.id() != null && !relayEvent.id().isBlank()) {
                    relayIds.add(relayEvent.id());
                }
            }
            // Merging also writes every relay event into the store, so even events pruned below
            // end up cached.
            mergeRelayEvents(results, seenIds, relayEvents);
            log.debug("nostrdb_cache raw_query relay_results count={}", relayEvents.size());
        } catch (Exception e) {
            log.warn("nostrdb_cache raw_query relay_query_failed error={}", e.getMessage());
        }

        // Addressable replaceable events (kinds 30000-39999) held locally but no longer
        // returned by the relay are treated as superseded and filtered out.
        //
        // Only prune when the relay result was NOT truncated by the requested limit: a partial
        // result set does not show which local events are stale.
        if (relayConsulted && !relayTruncated) {
            int beforePrune = results.size();
            // Only events with a non-blank ID in kinds 30000..39999 are removable; other kinds and
            // ID-less events always survive.
            results.removeIf(ev ->
                    isAddressableReplaceable(ev.kind())
                            && ev.id() != null
                            && !ev.id().isBlank()
                            && !relayIds.contains(ev.id()));
            int pruned = beforePrune - results.size();
            if (pruned > 0) {
                log.info("nostrdb_cache raw_query pruned_superseded_replaceables count={}", pruned);
            }
        }

        long elapsed = System.currentTimeMillis() - startTime;
        log.info("nostrdb_cache raw_query query_complete total={} elapsed_ms={} source=local+relay",
                results.size(), elapsed);

        if (metrics != null) {
            metrics.recordCacheQuery("hybrid", elapsed);
        }

        return results;
    }

    /**
     * Queries events with local cache optimization (legacy overload).
     *
     * <p>Checks local cache first. If cache has recent data, returns immediately
     * without querying relays. Otherwise queries relays and merges results.</p>
     *
     * @param filter filter conditions
     * @param timeout query timeout
     * @return list of matching events from cache and/or relays
     * @deprecated Use {@link #queryEventsWithCache(NostrServerSideFilter, int[], String[], int, Duration)}
     */
    @Deprecated
    public List<NostrEvent> queryEventsWithCache(NostrServerSideFilter filter, Duration timeout) {
        log.debug("nostrdb_cache legacy_query query_start timeout_ms={}", timeout.toMillis());

        long startTime = System.currentTimeMillis();
        Set<String> seenIds = new HashSet<>();
        List<NostrEvent> results = new ArrayList<>();
        boolean cacheIsFresh = false;
        // Computed once before the local query, so an event is fresh only if created within
        // localCacheFreshness of the call.
        Instant freshnessThreshold = Instant.now().minus(localCacheFreshness);

        // First: query local cache
        try {
            List<NostrEvent> localEvents = queryLocalCache(filter);
            for (NostrEvent event : localEvents) {
                if (seenIds.add(event.id())) {
                    results.add(event);
                    // Check if we have fresh data
                    if (event.createdAt() != null && event.createdAt().isAfter(freshnessThreshold)) {
                        // One fresh event is enough to skip relays for the whole result, even if
                        // the others are old.
                        cacheIsFresh = true;
                    }
                }
            }
            log.debug("nostrdb_cache legacy_query local_results count={} cache_fresh={}", localEvents.size(), cacheIsFresh);
        } catch (Exception e) {
            log.warn("nostrdb_cache legacy_query local_query_failed error={}", e.getMessage());
        }

        // If cache is fresh and has data, skip relay query
        if (cacheIsFresh && !results.isEmpty()) {
            log.debug("nostrdb_cache legacy_query skipping_relays reason=cache_is_fresh");
        } else {
            // Query relays and merge
            try {
                log.debug("nostrdb_cache legacy_query querying_relays reason={}",
                        results.isEmpty() ? "empty_cache" : "stale_cache");
                List<NostrEvent> relayEvents = delegate.queryEvents(filter, timeout);
                mergeRelayEvents(results, seenIds, relayEvents);
                log.debug("nostrdb_cache legacy_query relay_results count={}", relayEvents.size());
            } catch (Exception e) {
                // Log relay error but return local results if any
                log.warn("nostrdb_cache legacy_query relay_query_failed error={}", e.getMessage());
            }
        }

        long elapsed = System.currentTimeMillis() - startTime;
        // source reports local only when the relay was skipped; a failed relay query still logs
        // local+relay.
        log.info("nostrdb_cache legacy_query query_complete total={} elapsed_ms={} source={}",
                results.size(), elapsed, cacheIsFresh ? "local" : "local+relay");

        return results;
    }

    /**
     * Queries only the local cache, never hitting relays.
     *
     * <p>Useful for displaying cached data immediately (e.g., on app startup)
     * before relay queries complete.</p>
     *
     * @param filter filter conditions
     * @return locally cached events matching the filter
     */
    public List<NostrEvent> queryLocalOnly(NostrServerSideFilter filter) {
        // Uses the largest limit among the filter branches, or 200 when none is set.
        return queryLocalCache(filter);
    }

    /**
     * Subscribes with automatic event caching.
     *
     * <p>Events received from relays are automatically stored to local cache
     * before being delivered to the consumer callback.</p>
     *
     * @param name subscription identifier
     * @param filter subscription filter
     * @param consumer callback for received events
     * @return handle for lifecycle management
     */
    public AutoCloseable subscribeWithCache(
            String name,
            NostrServerSideFilter filter,
            Consumer<NostrEvent> consumer) {

        // Wrap consumer to cache events before delivery
        Consumer<NostrEvent> cachingConsumer = event -> {
            // Storing happens before delivery; storeEvent swallows its own failures, so a bad
            // write never blocks the consumer.
            storeEvent(event);
            consumer.accept(event);
        };

        // The returned handle comes straight from the delegate; closing it is the caller's job.
        return delegate.subscribe(name, filter, cachingConsumer);
    }

    /**
     * Merges relay events into the result list, caching each event.
     *
     * @param results target list to merge into
     * @param seenIds set of already-seen event IDs
     * @param relayEvents events from relay query
     */
    private void mergeRelayEvents(List<NostrEvent> results, Set<String> seenIds, List<NostrEvent> relayEvents) {
        // Build a lookup of existing event IDs to their index in results for efficient replacement
        java.util.Map<String, Integer> idToIndex = new java.util.HashMap<>();
        // Indices are taken before any append, so they stay valid: later appends only extend the
        // list and set() keeps positions.
        for (int i = 0; i < results.size(); i++) {
            String id = results.get(i).id();
            if (id != null) {
                idToIndex.put(id, i);
            }
        }

        for (NostrEvent event : relayEvents) {
            String eventId = event.id();
            if (eventId == null) continue;

            // A relay copy replaces a local copy with the same ID in place, keeping the local
            // ordering.
            if (seenIds.add(eventId)) {
                // New event - add to results
                results.add(event);
            } else {
                // Duplicate ID - replace the existing entry with the relay version
                Integer idx = idToIndex.get(eventId);
                // An ID can be in seenIds yet missing from the map when it was added earlier in
                // this same relay batch; that duplicate is appended again.
                if (idx != null) {
                    results.set(idx, event);
                } else {
                    // ID seen but not in the lookup; add as fallback
                    results.add(event);
                }
            }
            // Cache ALL events (including updates)
            storeEvent(event);
        }
    }

    /**
     * Upper bound is exclusive: 39999 qualifies, 40000 does not.
     */
    private static boolean isAddressableReplaceable(int kind) {
        return kind >= 30000 && kind < 40000;
    }

    /**
     * Stores a single event to local cache.
     *
     * @param event the event to store
     */
    public void storeEvent(NostrEvent event) {
        try {
            // An adapter result of null means the event is not stored, without a warning.
            GenericEvent genericEvent = NostrEventAdapter.toNostrJavaEvent(event);
            if (genericEvent != null) {
                eventStore.store(genericEvent);
                log.trace("nostrdb_cache stored event_id={} kind={}", event.id(), event.kind());
            }
        } catch (Exception e) {
            log.warn("nostrdb_cache store_failed event_id={} error={}", event.id(), e.getMessage());
        }
    }

    /**
     * Stores multiple events to local cache.
     *
     * @param events collection of events to store
     */
    public void storeEvents(Collection<NostrEvent> events) {
        try {
            // One conversion or store failure drops the whole batch; the warning reports the input
            // size, not how many were stored.
            List<GenericEvent> genericEvents = events.stream()
                    .map(NostrEventAdapter::toNostrJavaEvent)
                    .filter(e -> e != null)
                    .toList();
            eventStore.storeBatch(genericEvents);
            log.debug("nostrdb_cache stored_batch count={}", genericEvents.size());
        } catch (Exception e) {
            log.warn("nostrdb_cache store_batch_failed count={} error={}", events.size(), e.getMessage());
        }
    }

    /**
     * Gets the underlying delegate gateway.
     *
     * @return the delegate gateway
     */
    public NostrGatewayService getDelegate() {
        return delegate;
    }

    /**
     * Gets the local event store.
     *
     * @return the event store
     */
    public NostrEventStore getEventStore() {
        return eventStore;
    }

    /**
     * Queries local cache using the server-side filter's branches.
     */
    private List<NostrEvent> queryLocalCache(NostrServerSideFilter serverFilter) {
        return queryLocalMatchingServerFilter(serverFilter, null, null, extractOverallLimit(serverFilter, 200));
    }

    /**
     * Queries local cache with chunk reassembly support.
     *
     * <p>If a chunk reassembly service is present, chunked events are reassembled
     * into their original form.</p>
     *
     * @param filter filter conditions
     * @param limit maximum number of results
     * @return matching events with chunks reassembled
     */
    public List<NostrEvent> queryLocalWithFilter(NostrEventFilter filter, int limit) {
        List<GenericEvent> genericEvents;

        if (chunkReassemblyService != null) {
            // Use chunk-aware query
            genericEvents = chunkReassemblyService.queryWithReassembly(filter, limit);
        } else {
            // Use raw query without reassembly
            genericEvents = eventStore.query(filter, limit);
        }

        return genericEvents.stream()
                .map(NostrEventAdapter::toWalletEvent)
                .toList();
    }

    private List<NostrEvent> queryLocalMatchingServerFilter(
            NostrServerSideFilter serverFilter,
            int[] fallbackKinds,
            String[] fallbackAuthors,
            int limit) {
        // A limit of 0 or below is raised to 1 so the store never receives a non-positive limit.
        int queryLimit = Math.max(limit, 1);
        List<NostrEventFilter> branchFilters = buildBranchFilters(serverFilter, fallbackKinds, fallbackAuthors, queryLimit);

        Map<String, NostrEvent> matched = new LinkedHashMap<>();
        List<NostrEvent> withoutId = new ArrayList<>();
        for (NostrEventFilter branchFilter : branchFilters) {
            int branchLimit = branchFilter.limit().orElse(queryLimit);
            // Each branch is checked again against the full server filter, so store rows that
            // match a looser local translation are dropped.
            for (NostrEvent event : queryLocalWithFilter(branchFilter, branchLimit)) {
                if (!matchesServerFilter(serverFilter, event)) {
                    continue;
                }
                if (event.id() != null && !event.id().isBlank()) {
                    // The first branch that yields an ID wins; later duplicates from other
                    // branches are ignored while order of first sight is kept.
                    matched.putIfAbsent(event.id(), event);
                } else {
                    // Keep server-matched events without IDs as well
                    withoutId.add(event);
                }
            }
        }
        List<NostrEvent> results = new ArrayList<>(matched.values());
        // ID-less events are placed after all ID-keyed ones and are not deduplicated, so they are
        // the first cut by the overall limit.
        results.addAll(withoutId);
        return results.stream()
                .limit(queryLimit)
                .toList();
    }

    private List<NostrEventFilter> buildBranchFilters(
            NostrServerSideFilter serverFilter,
            int[] fallbackKinds,
            String[] fallbackAuthors,
            int fallbackLimit) {
        // With no branches, the raw kinds and authors drive the query; if both are empty only the
        // limit constrains it.
        if (serverFilter == null || serverFilter.filtersList().isEmpty()) {
            return List.of(buildFallbackLocalFilter(fallbackKinds, fallbackAuthors, fallbackLimit));
        }

        return serverFilter.filtersList().stream()
                .map(filter -> toLocalFilter(filter, fallbackLimit))
                .toList();
    }

    private NostrEventFilter buildFallbackLocalFilter(int[] kinds, String[] authors, int limit) {
        NostrEventFilterBuilder builder = NostrEventFilter.builder();
        if (kinds != null && kinds.length > 0) {
            builder.kinds(kinds);
        }
        if (authors != null && authors.length > 0) {
            builder.authors(authors);
        }
        builder.limit(Math.max(limit, 1));
        return builder.build();
    }

    private NostrEventFilter toLocalFilter(Filters serverFilter, int fallbackLimit) {
        NostrEventFilterBuilder builder = NostrEventFilter.builder();

        if (serverFilter.getKinds() != null && !serverFilter.getKinds().isEmpty()) {
            builder.kinds(serverFilter.getKinds().stream().mapToInt(Integer::intValue).toArray());
        }

        if (serverFilter.getAuthors() != null && !serverFilter.getAuthors().isEmpty()) {
            // Null and blank entries are dropped; if all are dropped an empty author array is
            // still passed to the builder.
            builder.authors(serverFilter.getAuthors().stream()
                    .filter(java.util.Objects::nonNull)
                    .filter(author -> !author.isBlank())
                    .toArray(String[]::new));
        }

        if (serverFilter.getIds() != null && !serverFilter.getIds().isEmpty()) {
            builder.ids(serverFilter.getIds().stream()
                    .filter(java.util.Objects::nonNull)
                    .filter(id -> !id.isBlank())
                    .toArray(String[]::new));
        }

        if (serverFilter.getSince() != null) {
            // Server filters hold since and until as epoch seconds, e.g. 1700000000 becomes that
            // instant at second precision.
            builder.since(Instant.ofEpochSecond(serverFilter.getSince().longValue()));
        }

        if (serverFilter.getUntil() != null) {
            builder.until(Instant.ofEpochSecond(serverFilter.getUntil().longValue()));
        }

        if (serverFilter.getTagFilters() != null) {
            serverFilter.getTagFilters().forEach((tag, values) -> {
                if (values != null && !values.isEmpty()) {
                    builder.tag(tag, values.toArray(String[]::new));
                }
            });
        }

        builder.limit(resolveBranchLimit(serverFilter.getLimit(), fallbackLimit));
        return builder.build();
    }

    private int resolveBranchLimit(Integer requestedLimit, int fallbackLimit) {
        if (requestedLimit == null) {
            return Math.max(fallbackLimit, 1);
        }
        // The branch limit is capped by the overall limit and at least 1: requested 500 with
        // fallback 200 gives 200, requested 0 gives 1.
        return Math.max(1, Math.min(requestedLimit, fallbackLimit));
    }

    private int extractOverallLimit(NostrServerSideFilter serverFilter, int fallbackLimit) {
        if (serverFilter == null || serverFilter.filtersList().isEmpty()) {
            return fallbackLimit;
        }

        // The largest branch limit wins, e.g. branches with 10 and 100 give 100; unlimited
        // branches are ignored unless all are.
        return serverFilter.filtersList().stream()
                .map(nostr.event.filter.Filters::getLimit)
                .filter(java.util.Objects::nonNull)
                .max(Integer::compareTo)
                .orElse(fallbackLimit);
    }

    private boolean matchesServerFilter(NostrServerSideFilter serverFilter, NostrEvent event) {
        // A null filter matches every event.
        return serverFilter == null || serverFilter.test(event);
    }
}
