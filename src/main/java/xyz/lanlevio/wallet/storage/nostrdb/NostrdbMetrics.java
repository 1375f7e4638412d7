package xyz.lanlevio.wallet.storage.nostrdb;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import xyz.lanlevio.nostrdb.Ndb;

/**
 * Micrometer metrics for the nostrdb storage layer.
 * 
 * <p><strong>Store metrics:</strong>
 * <ul>
 *   <li>{@code nostrdb_store_total} - Event store operations (tagged by type=single|batch)</li>
 *   <li>{@code nostrdb_store_duration_seconds} - Store operation latency histogram</li>
 *   <li>{@code nostrdb_store_batch_size} - Batch size distribution</li>
 * </ul>
 * 
 * <p><strong>Query metrics:</strong>
 * <ul>
 *   <li>{@code nostrdb_query_total} - Query operations (tagged by
 *       type=query|search|searchByKind|searchWithFilter|findById|latestEventTimestamp|countByKind)</li>
 *   <li>{@code nostrdb_query_duration_seconds} - Query latency histogram</li>
 *   <li>{@code nostrdb_query_result_count} - Result count distribution</li>
 * </ul>
 * 
 * <p><strong>Cache hybrid metrics:</strong>
 * <ul>
 *   <li>{@code nostrdb_cache_queries_total} - Hybrid queries (tagged by source=local|relay|hybrid)</li>
 *   <li>{@code nostrdb_cache_query_duration_seconds} - Query duration by source</li>
 * </ul>
 * 
 * <p><strong>Database metrics:</strong>
 * <ul>
 *   <li>{@code nostrdb_db_size_bytes} - Database file size (LMDB data file)</li>
 *   <li>{@code nostrdb_events_total} - Entries across all databases, including per-note
 *       indexes (so not the note count). See {@code nostrdb_notes}.</li>
 *   <li>{@code nostrdb_notes} - Notes stored in the cache (excludes per-note index entries)</li>
 *   <li>{@code nostrdb_subscriptions_active} - Active subscription count</li>
 * </ul>
 * 
 * <p><strong>Subscription metrics:</strong>
 * <ul>
 *   <li>{@code nostrdb_subscription_poll_total} - Subscription poll cycles</li>
 *   <li>{@code nostrdb_subscription_poll_duration_seconds} - Poll cycle latency</li>
 *   <li>{@code nostrdb_subscription_poll_event_count} - Events per poll distribution</li>
 *   <li>{@code nostrdb_subscription_events_delivered_total} - Events delivered through subscriptions</li>
 *   <li>{@code nostrdb_subscription_poll_errors_total} - Poll failures</li>
 *   <li>{@code nostrdb_subscription_store_errors_total} - Event store failures</li>
 *   <li>{@code nostrdb_subscription_handler_errors_total} - Subscriber handler failures</li>
 * </ul>
 * 
 * @see NostrdbEventStore
 * @see NostrdbSubscriptionManager
 */
@Slf4j
public class NostrdbMetrics {

    /**
     * Every meter name starts with this prefix. Timer and summary names also carry their own unit
     * suffix, which the registry may adjust on export.
     */
    private static final String PREFIX = "nostrdb_";

    // Store metrics
    private final Counter storeSingleTotal;
    /**
     * Both store counters share the name nostrdb_store_total and differ only by the type tag, so a
     * sum over the tag gives all store operations.
     */
    private final Counter storeBatchTotal;
    /**
     * Single and batch stores get separate timers because a batch covers many events, and mixing
     * them would blur single-store latency.
     */
    private final Timer storeSingleTimer;
    private final Timer storeBatchTimer;
    /**
     * Batch sizes feed their own summary. Single stores never record here, so its count equals the
     * number of batch calls.
     */
    private final DistributionSummary storeBatchSize;

    // Query metrics
    private final Counter queryTotal;
    /**
     * All seven query counters share one name and differ only by the type tag. A new query type
     * needs its own tagged pair here and in the constructor.
     */
    private final Counter searchTotal;
    private final Counter searchByKindTotal;
    private final Counter searchWithFilterTotal;
    private final Counter findByIdTotal;
    private final Counter latestEventTimestampTotal;
    private final Counter countByKindTotal;
    /**
     * Each query type has its own timer, while result counts from every type go into the single
     * queryResultCount summary.
     */
    private final Timer queryTimer;
    private final Timer searchTimer;
    private final Timer searchByKindTimer;
    private final Timer searchWithFilterTimer;
    private final Timer findByIdTimer;
    private final Timer latestEventTimestampTimer;
    private final Timer countByKindTimer;
    /**
     * This summary is shared by query, search, searchByKind, searchWithFilter, countByKind and the
     * latest-timestamp lookup. Its percentiles therefore mix all of them; findById never records
     * here.
     */
    private final DistributionSummary queryResultCount;

    // Cache hybrid metrics
    private final Counter cacheLocalTotal;
    /**
     * Local and relay have explicit counters. Hybrid also takes any source string that is neither
     * "local" nor "relay".
     */
    private final Counter cacheRelayTotal;
    private final Counter cacheHybridTotal;
    private final Timer cacheLocalTimer;
    private final Timer cacheRelayTimer;
    private final Timer cacheHybridTimer;

    // Subscription metrics
    private final Counter subscriptionPollTotal;
    /**
     * The three error counters are separate from the poll counter, so a poll that fails on a store
     * or handler still counts as a poll.
     */
    private final Counter subscriptionPollErrorTotal;
    private final Counter subscriptionStoreErrorTotal;
    private final Counter subscriptionHandlerErrorTotal;
    /**
     * This counts events delivered in total, while subscriptionPollEventCount records how many
     * were delivered per poll.
     */
    private final Counter subscriptionDeliveredTotal;
    private final Timer subscriptionPollTimer;
    private final DistributionSummary subscriptionPollEventCount;

    /** Histogram bounds for the Timer metrics (1ms to 10s). */
    private static final Duration MINIMUM_EXPECTED_DURATION = Duration.ofMillis(1);
    /**
     * These bounds limit the percentile histogram buckets to roughly 1 ms to 10 s. Durations
     * beyond them are still recorded but land in the edge buckets.
     */
    private static final Duration MAXIMUM_EXPECTED_DURATION = Duration.ofSeconds(10);

    /**
     * Create a new NostrdbMetrics instance and register all metrics.
     * 
     * @param registry the meter registry
     * @param ndb the nostrdb instance for database stats gauges
     */
    public NostrdbMetrics(MeterRegistry registry, Ndb ndb) {
        // Store metrics
        this.storeSingleTotal = Counter.builder(PREFIX + "store_total")
                .description("Event store operations")
                .tag("type", "single")
                .register(registry);

        // The type tag is the only difference from the single counter. Keeping the description
        // identical avoids conflicting descriptions for one meter name in the registry.
        this.storeBatchTotal = Counter.builder(PREFIX + "store_total")
                .description("Event store operations")
                .tag("type", "batch")
                .register(registry);

        this.storeSingleTimer = Timer.builder(PREFIX + "store_duration_seconds")
                .description("Store operation latency")
                .tag("type", "single")
                .publishPercentileHistogram()
                .minimumExpectedValue(MINIMUM_EXPECTED_DURATION)
                .maximumExpectedValue(MAXIMUM_EXPECTED_DURATION)
                .register(registry);

        this.storeBatchTimer = Timer.builder(PREFIX + "store_duration_seconds")
                .description("Store operation latency")
                .tag("type", "batch")
                .publishPercentileHistogram()
                .minimumExpectedValue(MINIMUM_EXPECTED_DURATION)
                .maximumExpectedValue(MAXIMUM_EXPECTED_DURATION)
                .register(registry);

        // These are client-side percentiles (p50, p95), computed in the process and not
        // aggregatable across instances, unlike the timer histograms.
        this.storeBatchSize = DistributionSummary.builder(PREFIX + "store_batch_size")
                .description("Batch size distribution")
                .publishPercentiles(0.5, 0.95)
                .register(registry);

        // Query metrics
        this.queryTotal = Counter.builder(PREFIX + "query_total")
                .description("Query operations")
                .tag("type", "query")
                .register(registry);

        this.searchTotal = Counter.builder(PREFIX + "query_total")
                .description("Query operations")
                .tag("type", "search")
                .register(registry);

        this.searchByKindTotal = Counter.builder(PREFIX + "query_total")
                .description("Query operations")
                .tag("type", "searchByKind")
                .register(registry);

        this.searchWithFilterTotal = Counter.builder(PREFIX + "query_total")
                .description("Query operations")
                .tag("type", "searchWithFilter")
                .register(registry);

        this.findByIdTotal = Counter.builder(PREFIX + "query_total")
                .description("Query operations")
                .tag("type", "findById")
                .register(registry);

        this.latestEventTimestampTotal = Counter.builder(PREFIX + "query_total")
                .description("Query operations")
                .tag("type", "latestEventTimestamp")
                .register(registry);

        this.countByKindTotal = Counter.builder(PREFIX + "query_total")
                .description("Query operations")
                .tag("type", "countByKind")
                .register(registry);

        // This uses the same histogram and bounds as the store timers, so query and store
        // latencies can be compared bucket for bucket.
        this.queryTimer = Timer.builder(PREFIX + "query_duration_seconds")
                .description("Query latency")
                .tag("type", "query")
                .publishPercentileHistogram()
                .minimumExpectedValue(MINIMUM_EXPECTED_DURATION)
                .maximumExpectedValue(MAXIMUM_EXPECTED_DURATION)
                .register(registry);

        this.searchTimer = Timer.builder(PREFIX + "query_duration_seconds")
                .description("Query latency")
                .tag("type", "search")
                .publishPercentileHistogram()
                .minimumExpectedValue(MINIMUM_EXPECTED_DURATION)
                .maximumExpectedValue(MAXIMUM_EXPECTED_DURATION)
                .register(registry);

        this.searchByKindTimer = Timer.builder(PREFIX + "query_duration_seconds")
                .description("Query latency")
                .tag("type", "searchByKind")
                .publishPercentileHistogram()
                .minimumExpectedValue(MINIMUM_EXPECTED_DURATION)
                .maximumExpectedValue(MAXIMUM_EXPECTED_DURATION)
                .register(registry);

        this.searchWithFilterTimer = Timer.builder(PREFIX + "query_duration_seconds")
                .description("Query latency")
                .tag("type", "searchWithFilter")
                .publishPercentileHistogram()
                .minimumExpectedValue(MINIMUM_EXPECTED_DURATION)
                .maximumExpectedValue(MAXIMUM_EXPECTED_DURATION)
                .register(registry);

        this.findByIdTimer = Timer.builder(PREFIX + "query_duration_seconds")
                .description("Query latency")
                .tag("type", "findById")
                .publishPercentileHistogram()
                .minimumExpectedValue(MINIMUM_EXPECTED_DURATION)
                .maximumExpectedValue(MAXIMUM_EXPECTED_DURATION)
                .register(registry);

        this.latestEventTimestampTimer = Timer.builder(PREFIX + "query_duration_seconds")
                .description("Query latency")
                .tag("type", "latestEventTimestamp")
                .publishPercentileHistogram()
                .minimumExpectedValue(MINIMUM_EXPECTED_DURATION)
                .maximumExpectedValue(MAXIMUM_EXPECTED_DURATION)
                .register(registry);

        this.countByKindTimer = Timer.builder(PREFIX + "query_duration_seconds")
                .description("Query latency")
                .tag("type", "countByKind")
                .publishPercentileHistogram()
                .minimumExpectedValue(MINIMUM_EXPECTED_DURATION)
                .maximumExpectedValue(MAXIMUM_EXPECTED_DURATION)
                .register(registry);

        // The percentiles here describe all query types together, as noted at the field.
        this.queryResultCount = DistributionSummary.builder(PREFIX + "query_result_count")
                .description("Query result count distribution")
                .publishPercentiles(0.5, 0.95)
                .register(registry);

        // Cache hybrid metrics
        this.cacheLocalTotal = Counter.builder(PREFIX + "cache_queries_total")
                .description("Cache query operations by source")
                .tag("source", "local")
                .register(registry);

        this.cacheRelayTotal = Counter.builder(PREFIX + "cache_queries_total")
                .description("Cache query operations by source")
                .tag("source", "relay")
                .register(registry);

        this.cacheHybridTotal = Counter.builder(PREFIX + "cache_queries_total")
                .description("Cache query operations by source")
                .tag("source", "hybrid")
                .register(registry);

        // The cache timers keep to the shared 1 ms to 10 s bounds. Slower relay round trips would
        // collect in the top bucket.
        this.cacheLocalTimer = Timer.builder(PREFIX + "cache_query_duration_seconds")
                .description("Cache query latency by source")
                .tag("source", "local")
                .publishPercentileHistogram()
                .minimumExpectedValue(MINIMUM_EXPECTED_DURATION)
                .maximumExpectedValue(MAXIMUM_EXPECTED_DURATION)
                .register(registry);

        this.cacheRelayTimer = Timer.builder(PREFIX + "cache_query_duration_seconds")
                .description("Cache query latency by source")
                .tag("source", "relay")
                .publishPercentileHistogram()
                .minimumExpectedValue(MINIMUM_EXPECTED_DURATION)
                .maximumExpectedValue(MAXIMUM_EXPECTED_DURATION)
                .register(registry);

        this.cacheHybridTimer = Timer.builder(PREFIX + "cache_query_duration_seconds")
                .description("Cache query latency by source")
                .tag("source", "hybrid")
                .publishPercentileHistogram()
                .minimumExpectedValue(MINIMUM_EXPECTED_DURATION)
                .maximumExpectedValue(MAXIMUM_EXPECTED_DURATION)
                .register(registry);

        // Subscription metrics
        this.subscriptionPollTotal = Counter.builder(PREFIX + "subscription_poll_total")
                .description("Subscription poll cycles")
                .register(registry);

        this.subscriptionPollErrorTotal = Counter.builder(PREFIX + "subscription_poll_errors_total")
                .description("Subscription poll errors")
                .register(registry);

        this.subscriptionStoreErrorTotal = Counter.builder(PREFIX + "subscription_store_errors_total")
                .description("Subscription store errors")
                .register(registry);

        this.subscriptionHandlerErrorTotal = Counter.builder(PREFIX + "subscription_handler_errors_total")
                .description("Subscription handler errors")
                .register(registry);

        this.subscriptionDeliveredTotal = Counter.builder(PREFIX + "subscription_events_delivered_total")
                .description("Events delivered through subscriptions")
                .register(registry);

        this.subscriptionPollTimer = Timer.builder(PREFIX + "subscription_poll_duration_seconds")
                .description("Subscription poll latency")
                .publishPercentileHistogram()
                .minimumExpectedValue(MINIMUM_EXPECTED_DURATION)
                .maximumExpectedValue(MAXIMUM_EXPECTED_DURATION)
                .register(registry);

        this.subscriptionPollEventCount = DistributionSummary.builder(PREFIX + "subscription_poll_event_count")
                .description("Events returned per subscription poll")
                .publishPercentiles(0.5, 0.95)
                .register(registry);

        // Database size gauge (LMDB data file)
        Gauge.builder(PREFIX + "db_size_bytes", ndb, n -> {
            // Gauges are read on the registry's schedule, possibly after ndb is closed. A closed
            // handle reads as 0 instead of touching the native database.
            try {
                // getDbFileSize is called only while isOpen reports true, though the database can
                // still close between the check and the call; the catch covers that.
                return n.isOpen() ? n.getDbFileSize() : 0;
            } catch (Exception e) {
                // Failures are logged at trace level only and reported as 0, so a scrape never
                // fails. A 0 is therefore ambiguous between empty, closed and error.
                log.trace("Failed to read DB file size: {}", e.getMessage());
                return 0;
            }
        })
                .description("LMDB data file size in bytes")
                .register(registry);

        // NOTE: getStats().totalEventCount() counts entries across all databases, per-note
        // indexes included, so it is not the number of notes; use `nostrdb_notes` for that.
        Gauge.builder(PREFIX + "events_total", ndb, n -> {
            try {
                // This counts index entries as well as notes, so it exceeds nostrdb_notes whenever
                // any note is stored.
                return n.isOpen() ? n.getStats().totalEventCount() : 0;
            } catch (Exception e) {
                log.trace("Failed to read event count: {}", e.getMessage());
                return 0;
            }
        })
                .description("Entries across all databases, per-note indexes included; see nostrdb_notes for the note count")
                .register(registry);

        Gauge.builder(PREFIX + "notes", ndb, n -> {
            try {
                // This is the true note count. Like the other gauges, it reads 0 when the database
                // is closed or the read fails.
                return n.isOpen() ? n.getStats().noteCount() : 0;
            } catch (Exception e) {
                log.trace("Failed to read note count: {}", e.getMessage());
                return 0;
            }
        })
                .description("Notes stored in the cache (excludes per-note index entries)")
                .register(registry);

        // Subscription count gauge
        Gauge.builder(PREFIX + "subscriptions_active", ndb, n -> {
            try {
                // This reports nostrdb's own subscription count, which may differ from the
                // manager's map if a native subscription is left unclosed.
                return n.isOpen() ? n.getSubscriptionCount() : 0;
            } catch (Exception e) {
                log.trace("Failed to read subscription count: {}", e.getMessage());
                return 0;
            }
        })
                .description("Active subscription count")
                .register(registry);
    }

    /**
     * Record a single event store operation.
     * 
     * @param durationMs the operation duration in milliseconds
     */
    public void recordStoreSingle(long durationMs) {
        // The counter is incremented before the timer records, though a timer's own count also
        // tracks calls. The two should move in step.
        storeSingleTotal.increment();
        storeSingleTimer.record(durationMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Record a batch store operation.
     * 
     * @param batchSize the number of events in the batch
     * @param durationMs the operation duration in milliseconds
     */
    public void recordStoreBatch(int batchSize, long durationMs) {
        storeBatchTotal.increment();
        storeBatchTimer.record(durationMs, TimeUnit.MILLISECONDS);
        // The batch size goes to a separate summary. An empty batch still records 0 and counts as
        // a batch store.
        storeBatchSize.record(batchSize);
    }

    /**
     * Record a query operation.
     * 
     * @param resultCount the number of results returned
     * @param durationMs the operation duration in milliseconds
     */
    public void recordQuery(int resultCount, long durationMs) {
        queryTotal.increment();
        queryTimer.record(durationMs, TimeUnit.MILLISECONDS);
        // Every recordX with a result count adds to the one shared summary.
        queryResultCount.record(resultCount);
    }

    /**
     * Record a search operation.
     * 
     * @param resultCount the number of results returned
     * @param durationMs the operation duration in milliseconds
     */
    public void recordSearch(int resultCount, long durationMs) {
        searchTotal.increment();
        searchTimer.record(durationMs, TimeUnit.MILLISECONDS);
        queryResultCount.record(resultCount);
    }

    /**
     * Record a searchByKind operation.
     * 
     * @param resultCount the number of results returned
     * @param durationMs the operation duration in milliseconds
     */
    public void recordSearchByKind(int resultCount, long durationMs) {
        searchByKindTotal.increment();
        searchByKindTimer.record(durationMs, TimeUnit.MILLISECONDS);
        queryResultCount.record(resultCount);
    }

    /**
     * Record a searchWithFilter operation.
     * 
     * @param resultCount the number of results returned
     * @param durationMs the operation duration in milliseconds
     */
    public void recordSearchWithFilter(int resultCount, long durationMs) {
        searchWithFilterTotal.increment();
        searchWithFilterTimer.record(durationMs, TimeUnit.MILLISECONDS);
        queryResultCount.record(resultCount);
    }

    /**
     * Record a findById operation.
     * 
     * @param durationMs the operation duration in milliseconds
     */
    public void recordFindById(long durationMs) {
        findByIdTotal.increment();
        // findById records no result count, so it does not affect queryResultCount.
        findByIdTimer.record(durationMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Records a latest-event-timestamp lookup; a hit counts as one result, a miss as zero.
     *
     * @param found true when a timestamp was found, false for a cache miss
     * @param durationMs the operation duration in milliseconds
     */
    public void recordLatestEventTimestampLookup(boolean found, long durationMs) {
        latestEventTimestampTotal.increment();
        latestEventTimestampTimer.record(durationMs, TimeUnit.MILLISECONDS);
        // A lookup records 1 for a hit and 0 for a miss, which pulls the shared result-count
        // percentiles toward low values.
        queryResultCount.record(found ? 1 : 0);
    }

    /**
     * Record a countByKind operation.
     * 
     * @param resultCount the count returned
     * @param durationMs the operation duration in milliseconds
     */
    public void recordCountByKind(long resultCount, long durationMs) {
        countByKindTotal.increment();
        countByKindTimer.record(durationMs, TimeUnit.MILLISECONDS);
        // The count is recorded as a result size. A large countByKind value, say 50000, lands in
        // the same summary as list results and can dominate its p95.
        queryResultCount.record(resultCount);
    }

    /**
     * Record a cache query operation.
     * 
     * @param source the data source ("local", "relay", or "hybrid")
     * @param durationMs the operation duration in milliseconds
     */
    public void recordCacheQuery(String source, long durationMs) {
        // A null source throws NullPointerException from the switch on a String.
        switch (source) {
            case "local" -> {
                cacheLocalTotal.increment();
                cacheLocalTimer.record(durationMs, TimeUnit.MILLISECONDS);
            }
            case "relay" -> {
                cacheRelayTotal.increment();
                cacheRelayTimer.record(durationMs, TimeUnit.MILLISECONDS);
            }
            // Any unrecognised source, including a misspelt one, is counted as hybrid, not
            // rejected.
            default -> {
                cacheHybridTotal.increment();
                cacheHybridTimer.record(durationMs, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Record a subscription poll cycle.
     * 
     * @param eventCount the number of events received
     * @param durationMs the poll duration in milliseconds
     */
    public void recordSubscriptionPoll(int eventCount, long durationMs) {
        subscriptionPollTotal.increment();
        subscriptionPollTimer.record(durationMs, TimeUnit.MILLISECONDS);
        subscriptionPollEventCount.record(eventCount);
        // The guard skips a zero increment on empty polls. A negative eventCount would still be
        // recorded in the summary.
        if (eventCount > 0) {
            // Here eventCount is the number of events delivered to the handler, as passed by the
            // manager, not the number of keys polled.
            subscriptionDeliveredTotal.increment(eventCount);
        }
    }

    /**
     * Record a subscription poll error.
     */
    public void recordSubscriptionPollError() {
        subscriptionPollErrorTotal.increment();
    }

    /**
     * Record a subscription store error (event already exists or storage failed).
     */
    public void recordSubscriptionStoreError() {
        // This also counts duplicate events that already exist in the store, so a non-zero rate
        // does not by itself mean storage is failing.
        subscriptionStoreErrorTotal.increment();
    }

    /**
     * Record a subscription handler error.
     */
    public void recordSubscriptionHandlerError() {
        subscriptionHandlerErrorTotal.increment();
    }
}
