package xyz.lanlevio.wallet.core.nostr;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;
import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.StoragePaths;
import xyz.lanlevio.wallet.core.nostr.adapter.NostrJavaRelayClientFactory;
import xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;
import xyz.lanlevio.wallet.core.nostr.relay.RelayConnection;
import xyz.lanlevio.wallet.core.nostr.relay.RelayHealthMonitor;
import xyz.lanlevio.wallet.core.nostr.relay.RelayHealthRepository;
import xyz.lanlevio.wallet.core.nostr.relay.RelayHealthSnapshot;
import xyz.lanlevio.wallet.core.nostr.relay.RelayReEvaluator;
import xyz.lanlevio.wallet.core.nostr.relay.RelaySelectionPolicy;
import xyz.lanlevio.wallet.core.nostr.relay.RelaySelectionPolicyType;
import xyz.lanlevio.wallet.core.nostr.relay.RelaySet;
import xyz.lanlevio.wallet.core.nostr.relay.RelayTelemetry;
import xyz.lanlevio.wallet.core.nostr.relay.RelayTelemetryCollector;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.security.SecureKeyStore;
import xyz.lanlevio.wallet.core.security.WalletKeyManager;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * Coordinates interactions with configured Nostr relays.
 */
public class NostrGatewayService implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(NostrGatewayService.class);

    private final Supplier<NostrGatewayConfig> configSupplier;
    private final IdentityKeyService identityKeyService;
    private final WalletKeyManager walletKeyManager;
    private final NostrRelayClientFactory clientFactory;
    private final RelaySelectionPolicy selectionPolicy;
    private final RelayHealthMonitor healthMonitor;
    private final RelayReEvaluator reEvaluator;
    private final RelayHealthRepository healthRepository;
    private final RelayTelemetryCollector telemetryCollector;
    private final NostrEventVerifier eventVerifier;

    /**
     * These two limits bound how often eviction runs. See maybeEvictUnhealthyRelays for the exact
     * rule.
     */
    private static final int EVICTION_OPERATION_THRESHOLD = 25;
    private static final long MIN_EVICTION_INTERVAL_NANOS = Duration.ofSeconds(15).toNanos();

    private final AtomicLong operationsSinceLastEvictionCheck = new AtomicLong();
    private final AtomicBoolean evictionCheckRunning = new AtomicBoolean();
    private volatile long lastEvictionCheckNanos = System.nanoTime();

    // Active clients: immutable snapshot, volatile for memory visibility
    private volatile Map<String, NostrRelayClient> activeClients = Map.of();

    // Relay set with segregated read/write relays
    // Volatile for safe publication across threads
    private volatile RelaySet relaySet;

    // Circuit breakers keyed by relay URL: thread-safe with ConcurrentMap
    private final ConcurrentMap<String, CircuitBreaker> relayCircuitBreakers = new ConcurrentHashMap<>();
    private final CircuitBreakerConfig circuitBreakerConfig;

    // Synchronization flag: protected by synchronized block in start()
    private volatile boolean started;
    // Key material caches: volatile for safe publication
    private volatile IdentityKey identityKey;
    private volatile WalletSigningKey walletSigningKey;
    // Active config: volatile for safe reload
    private volatile NostrGatewayConfig config = new NostrGatewayConfig(List.of());

    /**
     * Creates a new Nostr gateway service.
     *
     * @param configSupplier supplier for gateway configuration
     * @param identityKeyService service for managing identity keys
     * @param walletKeyManager manager for wallet signing keys
     * @param clientFactory factory for creating relay clients
     * @param selectionPolicy policy for selecting relays
     * @param healthMonitor monitor for relay health metrics
     * @param reEvaluator re-evaluator for evicted relays
     * @param healthRepository repository for persisting health state
     * @param telemetryEnabled whether telemetry collection is enabled
     */
    public NostrGatewayService(
            final Supplier<NostrGatewayConfig> configSupplier,
            final IdentityKeyService identityKeyService,
            final WalletKeyManager walletKeyManager,
            final NostrRelayClientFactory clientFactory,
            final RelaySelectionPolicy selectionPolicy,
            final RelayHealthMonitor healthMonitor,
            final RelayReEvaluator reEvaluator,
            final RelayHealthRepository healthRepository,
            final boolean telemetryEnabled) {
        this.configSupplier = Objects.requireNonNull(configSupplier, "configSupplier");
        this.identityKeyService = Objects.requireNonNull(identityKeyService, "identityKeyService");
        this.walletKeyManager = Objects.requireNonNull(walletKeyManager, "walletKeyManager");
        this.clientFactory = Objects.requireNonNull(clientFactory, "clientFactory");
        this.selectionPolicy = Objects.requireNonNull(selectionPolicy, "selectionPolicy");
        this.healthMonitor = Objects.requireNonNull(healthMonitor, "healthMonitor");
        this.reEvaluator = Objects.requireNonNull(reEvaluator, "reEvaluator");
        this.healthRepository = Objects.requireNonNull(healthRepository, "healthRepository");
        // Telemetry reads from the same monitor and re-evaluator the gateway updates, so its
        // snapshots reflect live state.
        this.telemetryCollector = new RelayTelemetryCollector(healthMonitor, reEvaluator, telemetryEnabled);
        this.eventVerifier = new NostrEventVerifier();
        // Circuit breaker settings are read once, at construction. Changing the properties later
        // has no effect on this instance.
        this.circuitBreakerConfig = buildCircuitBreakerConfigFromSystem();
    }

    /**
     * Check if telemetry is enabled via the RELAY_TELEMETRY_ENABLED environment variable.
     *
     * @return true if telemetry should be enabled
     */
    private static boolean isTelemetryEnabled() {
        String env = System.getenv("RELAY_TELEMETRY_ENABLED");
        return "true".equalsIgnoreCase(env);
    }

    /**
     * Convenience constructor using RANDOM relay selection.
     * Enables health tracking, circuit breakers, and automatic eviction.
     *
     * @param configSupplier supplier for gateway configuration
     * @param identityKeyService service for managing identity keys
     * @param walletKeyManager manager for wallet signing keys
     * @param clientFactory factory for creating relay clients
     */
    public NostrGatewayService(
            final Supplier<NostrGatewayConfig> configSupplier,
            final IdentityKeyService identityKeyService,
            final WalletKeyManager walletKeyManager,
            final NostrRelayClientFactory clientFactory) {
        this(configSupplier, identityKeyService, walletKeyManager, clientFactory,
                RelaySelectionPolicyType.RANDOM.createPolicy());
    }

    /**
     * Convenience constructor with default health monitoring and repositories.
     * Enables full health tracking, circuit breakers, and automatic eviction.
     *
     * @param configSupplier supplier for gateway configuration
     * @param identityKeyService service for managing identity keys
     * @param walletKeyManager manager for wallet signing keys
     * @param clientFactory factory for creating relay clients
     * @param selectionPolicy policy for selecting relays
     */
    public NostrGatewayService(
            final Supplier<NostrGatewayConfig> configSupplier,
            final IdentityKeyService identityKeyService,
            final WalletKeyManager walletKeyManager,
            final NostrRelayClientFactory clientFactory,
            final RelaySelectionPolicy selectionPolicy) {
        this(configSupplier, identityKeyService, walletKeyManager, clientFactory, selectionPolicy,
                new RelayHealthMonitor(), new RelayReEvaluator(), new RelayHealthRepository(), isTelemetryEnabled());
    }

    /**
     * Factory method to create service with default components.
     * Uses STICKY selection, health tracking and circuit breakers.
     *
     * @return new NostrGatewayService with defaults
     */
    public static NostrGatewayService createDefault() {
        StoragePaths.ensureDirs();
        Path home = StoragePaths.walletHome();
        SecureKeyStore secureKeyStore = SecureKeyStore.create(home);
        RelaySelectionPolicy policy = RelaySelectionPolicyType.STICKY.createPolicy();

        return new NostrGatewayService(
                () -> NostrGatewayConfig.load(home),
                new IdentityKeyService(home),
                new WalletKeyManager(secureKeyStore),
                new NostrJavaRelayClientFactory(),
                policy);
    }

    /**
     * Factory method to create service with custom factory.
     * Uses STICKY selection and default health monitoring.
     *
     * @param clientFactory custom relay client factory
     * @return new NostrGatewayService with defaults
     */
    public static NostrGatewayService createDefaultWithFactory(final NostrRelayClientFactory clientFactory) {
        StoragePaths.ensureDirs();
        Path home = StoragePaths.walletHome();
        SecureKeyStore secureKeyStore = SecureKeyStore.create(home);
        RelaySelectionPolicy policy = RelaySelectionPolicyType.STICKY.createPolicy();

        return new NostrGatewayService(
                () -> NostrGatewayConfig.load(home),
                new IdentityKeyService(home),
                new WalletKeyManager(secureKeyStore),
                clientFactory,
                policy);
    }

    /**
     * Initializes relay connections with segregated read/write support.
     * Thread-safe and idempotent.
     */
    public synchronized void start() {
        // A second call does nothing while started is true. reload() and close() reset the flag.
        if (started) {
            LOGGER.debug("nostr_gateway start_skipped reason=already_started active_relays={}", activeClients.size());
            return;
        }

        // Reset eviction tracking for new session
        operationsSinceLastEvictionCheck.set(0L);
        lastEvictionCheckNanos = System.nanoTime();
        evictionCheckRunning.set(false);

        config = configSupplier.get();
        // Keys load before the relay clients are built because the factory and auth both need
        // them.
        identityKey = identityKeyService.loadOrCreate();
        LOGGER.info("GATEWAY: Loaded identity key, pubkey: {} (length: {})", identityKey.publicKeyHex(), identityKey.publicKeyHex().length());
        walletSigningKey = walletKeyManager.loadOrCreate(identityKey);

        // Restore health state from previous session
        try {
            // Health state is restored before relays register, so scores and evictions from the
            // last session carry over. Any failure here is logged and startup continues with empty
            // health data.
            RelayHealthSnapshot snapshot = healthRepository.load();
            if (!snapshot.isEmpty()) {
                healthMonitor.restoreMetrics(snapshot.metrics());
                reEvaluator.restoreEvictedRelays(snapshot.evictedRelays());
                LOGGER.info("nostr_gateway health_state_restored metrics={} evicted={}",
                        snapshot.metrics().size(), snapshot.evictedRelays().size());
            }
        } catch (Exception e) {
            // Non-critical: start fresh if restore fails
            LOGGER.warn("nostr_gateway health_state_restore_failed reason={} impact=starting_fresh",
                    e.getMessage(), e);
        }

        // Build relay set from configuration
        relaySet = buildRelaySet(config);

        LOGGER.info("nostr_gateway initialization_started relay_count={} segregated={}",
                relaySet.totalRelayCount(), relaySet.isSegregated());

        Map<String, NostrRelayClient> tmp = new LinkedHashMap<>();

        // Initialize all unique relays
        for (var relayConn : relaySet.allRelays()) {
            LOGGER.debug("nostr_gateway relay_connect_attempt url={} status={} outcome=connecting",
                    relayConn.url(), relayConn.status());

            // Register relay for health tracking
            healthMonitor.registerRelay(relayConn.url());

            try {
                // Find the original option for auth configuration
                NostrRelayOption option = findRelayOption(relayConn.url());
                // findRelayOption throws if the URL has no option. That exception is caught below
                // and the relay counts as a failed connection.
                NostrRelayClient client = clientFactory.create(option, identityKey, walletSigningKey);
                client.connect();

                // Record successful connection
                healthMonitor.recordConnectionAttempt(relayConn.url(), true);

                LOGGER.info("nostr_gateway relay_connected url={} auth_required={} outcome=connected",
                        relayConn.url(), option.requiresAuth());
                // Auth is enabled only after a successful connect. If enableAuth throws, the relay
                // is recorded as connected and also as failed, and it is not added to the active
                // map.
                if (option.requiresAuth()) {
                    client.enableAuth(identityKey, walletSigningKey);
                    LOGGER.debug("nostr_gateway relay_auth_enabled url={} outcome=auth_enabled", relayConn.url());
                }
                tmp.put(relayConn.url(), client);
            } catch (RuntimeException e) {
                // Record failed connection
                healthMonitor.recordConnectionAttempt(relayConn.url(), false);

                LOGGER.warn("nostr_gateway relay_connect_failed url={} outcome=skipped error={}",
                        relayConn.url(), e.getMessage(), e);
                // Degrade gracefully - relay is skipped
            }
        }

        // Startup fails only when relays were configured and none connected. An empty
        // configuration is allowed and leaves the gateway running with no relays.
        if (tmp.isEmpty() && relaySet.totalRelayCount() > 0) {
            throw new IllegalStateException(
                    "nostr_gateway initialization_failed outcome=no_relays_available total_configured=" +
                    relaySet.totalRelayCount());
        }

        if (tmp.isEmpty()) {
            LOGGER.warn("nostr_gateway started_without_relays outcome=degraded_mode impact=nostr_operations_unavailable");
        }

        // Publish the new map only after every connect attempt finishes, so readers never see a
        // half-built client set. Breakers for relays that failed to connect are dropped here; a
        // relay that reconnects later starts with a fresh breaker.
        activeClients = Collections.unmodifiableMap(tmp);
        relayCircuitBreakers.keySet().retainAll(tmp.keySet());
        started = true;

        // Counted from the clients that connected. Relays skipped during connection are not
        // included.
        long authEnabled = tmp.values().stream()
                .filter(NostrRelayClient::isAuthEnabled)
                .count();

        LOGGER.info("nostr_gateway initialization_completed relay_count={} write_relays={} read_relays={} auth_enabled_count={} outcome=ready",
                tmp.size(), relaySet.writeRelays().size(), relaySet.readRelays().size(), authEnabled);
    }

    /**
     * Builds a RelaySet from configuration.
     * If segregated relays are configured, uses those; otherwise uses unified list for both.
     *
     * @param config gateway configuration
     * @return RelaySet with appropriate read/write configuration
     */
    private RelaySet buildRelaySet(NostrGatewayConfig config) {
        if (config.hasSegregatedRelays()) {
            // Each empty segregated list falls back to the unified list, so a config with only
            // write relays still reads from the unified relays.
            List<NostrRelayOption> writeOptions = !config.writeRelays().isEmpty() ?
                    config.writeRelays() : config.relays();
            List<NostrRelayOption> readOptions = !config.readRelays().isEmpty() ?
                    config.readRelays() : config.relays();

            List<RelayConnection> writeRelays = buildRelayConnections(writeOptions, NostrRelayOption::canWrite);
            List<RelayConnection> readRelays = buildRelayConnections(readOptions, NostrRelayOption::canRead);

            return new RelaySet(writeRelays, readRelays);
        }

        // Unified relay list used for everything
        List<NostrRelayOption> unifiedOptions = config.relays();
        if (unifiedOptions.isEmpty()) {
            LOGGER.warn("nostr_gateway initialized_without_relays outcome=degraded_mode impact=nostr_operations_unavailable");
            return new RelaySet(List.of(), List.of());
        }

        List<RelayConnection> writeRelays = buildRelayConnections(unifiedOptions, NostrRelayOption::canWrite);
        List<RelayConnection> readRelays = buildRelayConnections(unifiedOptions, NostrRelayOption::canRead);

        return new RelaySet(writeRelays, readRelays);
    }

    /**
     * Builds RelayConnection objects from options with a predicate filter.
     */
    private List<RelayConnection> buildRelayConnections(
            List<NostrRelayOption> options,
            Predicate<NostrRelayOption> filter) {
        // Every connection starts with status connected here. The real socket state is set only
        // later, in start().
        return options.stream()
                .filter(filter)
                .map(option -> RelayConnection.connected(option.url()))
                .collect(Collectors.toList());
    }

    /**
     * Finds the original relay option for a URL (needed for auth config).
     */
    private NostrRelayOption findRelayOption(String url) {
        // Lookup order is unified relays first, then write, then read. When a URL appears in more
        // than one list, the unified entry's auth settings win.
        return Stream.of(config.relays(), config.writeRelays(), config.readRelays())
                .flatMap(List::stream)
                .filter(option -> option.url().equals(url))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No relay option found for URL: " + url));
    }

    /**
     * Reloads configuration and relay bindings.
     */
    public synchronized void reload() {
        LOGGER.info("nostr_gateway reload_requested active_relays={} outcome=reloading", activeClients.size());
        // Clients are closed and the started flag cleared before start() runs. Without clearing
        // the flag, start() would skip its work as already started.
        closeClients();
        started = false;
        start();
    }

    /**
     * Returns the active relay options.
     *
     * @return immutable list of relay options
     */
    public synchronized List<NostrRelayOption> activeRelayOptions() {
        ensureStarted();
        return List.copyOf(config.relays());
    }

    /**
     * Returns authentication state per connected relay URL.
     * Thread-safe using immutable snapshot pattern.
     *
     * @return immutable map of relay URL to auth state
     */
    public Map<String, Boolean> relayAuthStates() {
        // Capture snapshot inside synchronized block
        Map<String, NostrRelayClient> clients;
        // ensureStarted and the snapshot read share one lock so a concurrent reload cannot clear
        // clients between them. The map is then built outside the lock.
        synchronized (this) {
            ensureStarted();
            clients = activeClients;
        }

        LOGGER.debug("nostr_gateway auth_state_inspected relay_count={}", clients.size());
        return clients.values().stream()
                .collect(Collectors.toUnmodifiableMap(
                        NostrRelayClient::url,
                        NostrRelayClient::isAuthEnabled));
    }

    /**
     * Publishes an event using the default relay selection.
     * Thread-safe via immutable snapshot pattern in selectClients().
     *
     * @param event the event to publish
     */
    public void publish(final NostrEvent event) {
        publish(event, null);
    }

    /**
     * Publishes an event with custom relay selection.
     * Thread-safe using immutable snapshot pattern.
     *
     * @param event the event to publish
     * @param relayUrls specific relays to target (null for default selection)
     */
    public void publish(final NostrEvent event, final Collection<String> relayUrls) {
        Objects.requireNonNull(event, "event");
        // Use cached available relays - client.publish() will fail if not connected
        List<NostrRelayClient> targets = selectClients(relayUrls, RelaySelectionPolicy.OperationType.PUBLISH);

        LOGGER.debug("nostr_gateway publish_started event_id={} relay_count={} relay_selection={} outcome=dispatching",
                event.id(), targets.size(), relayUrls != null && !relayUrls.isEmpty() ? "custom" : "default");

        List<String> dispatchedUrls = new ArrayList<>();
        List<String> circuitOpen = new ArrayList<>();

        for (NostrRelayClient client : targets) {
            CircuitBreaker breaker = circuitBreakerFor(client);
            Instant start = Instant.now();

            try {
                // Each relay has its own breaker, created on first use, so a failing relay only
                // trips its own circuit.
                var decorated = CircuitBreaker.decorateRunnable(breaker, () -> client.publish(event));
                decorated.run();

                Duration latency = Duration.between(start, Instant.now());
                healthMonitor.recordOperation(client.url(), true, latency);
                maybeEvictUnhealthyRelays();

                LOGGER.trace("nostr_gateway relay_publish_succeeded event_id={} url={} latency_ms={}",
                        event.id(), client.url(), latency.toMillis());
                dispatchedUrls.add(client.url());
            } catch (CallNotPermittedException e) {
                healthMonitor.recordOperation(client.url(), false, null);
                maybeEvictUnhealthyRelays();

                LOGGER.warn("nostr_gateway relay_publish_skipped event_id={} url={} reason=circuit_open circuit_state={} impact=event_skipped",
                        event.id(), client.url(), breaker.getState(), e);
                circuitOpen.add(client.url());
            } catch (RuntimeException e) {
                Duration latency = Duration.between(start, Instant.now());
                healthMonitor.recordOperation(client.url(), false, latency);
                maybeEvictUnhealthyRelays();

                LOGGER.error("nostr_gateway relay_publish_failed event_id={} url={} latency_ms={} reason={} impact=event_not_dispatched",
                        event.id(), client.url(), latency.toMillis(), e.getMessage(), e);
                // The first non-circuit failure is rethrown. Relays later in the target list never
                // receive the event.
                throw e;
            }
        }

        if (!circuitOpen.isEmpty()) {
            LOGGER.warn("nostr_gateway relay_circuits_open event_id={} skipped_relays={} impact=partial_dispatch",
                    event.id(), String.join(",", circuitOpen));
        }

        // All targets being skipped by open circuits counts as total failure. Any ordinary publish
        // error was already rethrown inside the loop, so one failing relay stops dispatch to the
        // relays after it.
        if (!targets.isEmpty() && dispatchedUrls.isEmpty()) {
            throw new RelayUnavailableException("all-relays");
        }

        LOGGER.info("nostr_gateway publish_completed event_id={} dispatched_relays={} outcome=published",
                event.id(), dispatchedUrls.size());
    }

    // Runs an eviction check after enough operations or enough elapsed time; only one check runs at a time
    private void maybeEvictUnhealthyRelays() {
        // An eviction check runs every 25 operations or once 15 seconds have passed since the last
        // check, whichever comes first. For example, 3 operations spread over 20 seconds still
        // trigger a check on the third.
        long operations = operationsSinceLastEvictionCheck.incrementAndGet();
        long now = System.nanoTime();
        long lastCheck = lastEvictionCheckNanos;
        boolean operationThresholdReached = operations >= EVICTION_OPERATION_THRESHOLD;
        boolean timeThresholdReached = now - lastCheck >= MIN_EVICTION_INTERVAL_NANOS;
        if (!operationThresholdReached && !timeThresholdReached) {
            return;
        }
        // Only one caller runs eviction at a time. Callers that lose the compare-and-set return at
        // once instead of waiting, and their operation stays counted toward the next check.
        if (!evictionCheckRunning.compareAndSet(false, true)) {
            return;
        }
        try {
            // Reset the counter and timestamp before evicting. Operations recorded while eviction
            // runs then count toward the next window.
            operationsSinceLastEvictionCheck.getAndSet(0L);
            lastEvictionCheckNanos = now;
            evictUnhealthyRelays();
        } finally {
            evictionCheckRunning.set(false);
        }
    }

    private void evictUnhealthyRelays() {
        var evictionCandidates = healthMonitor.getRelaysForEviction();
        if (evictionCandidates.isEmpty()) {
            return;
        }
        Map<String, NostrRelayClient> removedClients = new LinkedHashMap<>();
        Map<String, Double> evictedScores = new LinkedHashMap<>();
        // The copy-and-swap happens under the monitor so it cannot overwrite a concurrent recovery
        // or restart that also replaces activeClients. Closing happens later, outside the lock, so
        // a slow close does not block other callers.
        synchronized (this) {
            if (activeClients.isEmpty()) {
                return;
            }
            Map<String, NostrRelayClient> mutableClients = new LinkedHashMap<>(activeClients);
            boolean modified = false;
            for (var entry : evictionCandidates.entrySet()) {
                String url = entry.getKey();
                // A relay already marked evicted is skipped, so its score is not recorded a second
                // time.
                if (reEvaluator.isEvicted(url)) {
                    continue;
                }
                NostrRelayClient removed = mutableClients.remove(url);
                // A candidate that is not in the active map, such as one that failed to connect at
                // start, is not marked evicted.
                if (removed != null) {
                    removedClients.put(url, removed);
                    evictedScores.put(url, entry.getValue());
                    reEvaluator.evictRelay(url, entry.getValue());
                    modified = true;
                }
            }
            if (modified) {
                activeClients = Collections.unmodifiableMap(mutableClients);
            }
        }
        if (removedClients.isEmpty()) {
            return;
        }
        // Closing happens after the swap. New selections can no longer see these clients, but a
        // publish already holding one may still be using it.
        for (var entry : removedClients.entrySet()) {
            try {
                entry.getValue().close();
            } catch (Exception e) {
                LOGGER.warn("nostr_gateway relay_close_failed url={} reason={} impact=resource_leak_risk",
                        entry.getKey(), e.getMessage(), e);
            }
        }
        double threshold = healthMonitor.getEvictionThreshold();
        for (var entry : evictedScores.entrySet()) {
            LOGGER.warn("nostr_gateway relay_evicted url={} score={} threshold={} outcome=removed_from_active",
                    entry.getKey(), entry.getValue(), threshold);
        }
    }

    /**
     * Subscribes with the provided subscription descriptor.
     * Thread-safe via immutable snapshot pattern in selectClients().
     *
     * @param subscription subscription descriptor
     * @param consumer event consumer
     * @return handle for closing the subscription
     */
    public AutoCloseable subscribe(final NostrSubscription subscription, final Consumer<NostrEvent> consumer) {
        return subscribe((Collection<String>) null, subscription, consumer);
    }

    /**
     * Subscribes with server-side filtering for relay-level filtering.
     *
     * @param name subscription name
     * @param serverFilter server-side filter (kinds, authors, timestamps)
     * @param consumer event consumer
     * @return handle for closing the subscription
     */
    public AutoCloseable subscribe(
            final String name,
            final NostrServerSideFilter serverFilter,
            final Consumer<NostrEvent> consumer) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(serverFilter, "serverFilter");
        return subscribe(new NostrSubscription(name, serverFilter), consumer);
    }

    /**
     * Queries for existing events matching the filter and returns them as a list.
     * This method subscribes, waits for events to arrive, then closes the subscription.
     *
     * @param filter server-side filter for querying events
     * @param timeout maximum time to wait for events
     * @return list of events matching the filter
     * @throws RuntimeException if query fails
     */
    public List<NostrEvent> queryEvents(
            final NostrServerSideFilter filter,
            final Duration timeout) {
        Objects.requireNonNull(filter, "filter");
        Objects.requireNonNull(timeout, "timeout");

        ensureStarted();

        // Collect events in a thread-safe manner
        var events = new ConcurrentHashMap<String, NostrEvent>();
        // The name is based on milliseconds, so two queries started in the same millisecond share
        // a subscription name.
        String subscriptionName = "query-" + System.currentTimeMillis();

        LOGGER.debug("nostr_gateway query_started subscription={} timeout_ms={} outcome=subscribing",
                subscriptionName, timeout.toMillis());

        try {
            // Subscribe and collect events
            try (AutoCloseable subscription = subscribe(
                    subscriptionName,
                    filter,
                    event -> {
                        // putIfAbsent keyed by event id removes duplicates when several relays
                        // deliver the same event. The first copy to arrive is kept.
                        events.putIfAbsent(event.id(), event);
                        LOGGER.trace("nostr_gateway query_event_received subscription={} event_id={} total_collected={}",
                                subscriptionName, event.id(), events.size());
                    })) {

                // Wait for timeout duration to collect all events
                Thread.sleep(timeout.toMillis());

                LOGGER.info("nostr_gateway query_completed subscription={} events_collected={} outcome=success",
                        subscriptionName, events.size());

                return new ArrayList<>(events.values());

            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers further up can still see
            // the interrupt.
            Thread.currentThread().interrupt();
            LOGGER.warn("nostr_gateway query_interrupted subscription={} events_collected={} outcome=interrupted",
                    subscriptionName, events.size());
            throw new RuntimeException("Query interrupted: " + e.getMessage(), e);
        } catch (Exception e) {
            LOGGER.error("nostr_gateway query_failed subscription={} reason={} outcome=failed",
                    subscriptionName, e.getMessage(), e);
            throw new RuntimeException("Query failed: " + e.getMessage(), e);
        }
    }

    /**
     * Convenience method for subscribing to TEXT_NOTE events by multiple authors since a timestamp.
     * Uses server-side filtering.
     *
     * @param name subscription name
     * @param authorHex list of author public keys (hex)
     * @param since lower bound timestamp
     * @param limit maximum number of results
     * @param consumer event consumer
     * @return handle for closing the subscription
     */
    public AutoCloseable subscribeTextNotesByAuthorsSince(
            final String name,
            final Collection<String> authorHex,
            final Instant since,
            final int limit,
            final Consumer<NostrEvent> consumer) {
        var serverFilter = NostrFilterBuilder
                .textNotesByAuthorsSince(authorHex, since, limit);
        return subscribe(name, serverFilter, consumer);
    }

    /**
     * Subscribes with the provided descriptor restricted to specific relays.
     * Thread-safe via immutable snapshot pattern in selectClients().
     *
     * @param relayUrls target relay URLs
     * @param name subscription name
     * @param serverFilter server-side filter
     * @param consumer event consumer
     * @return handle for closing the subscription
     */
    public AutoCloseable subscribe(
            final Collection<String> relayUrls,
            final String name,
            final NostrServerSideFilter serverFilter,
            final Consumer<NostrEvent> consumer) {
        Objects.requireNonNull(relayUrls, "relayUrls");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(serverFilter, "serverFilter");
        return subscribe(relayUrls, new NostrSubscription(name, serverFilter), consumer);
    }

    /**
     * Subscribes with the provided descriptor restricted to specific relays.
     * Events are automatically verified for signatures before delivery to the consumer.
     * Thread-safe via immutable snapshot pattern in selectClients().
     *
     * @param relayUrls target relay URLs (null for default selection)
     * @param subscription subscription descriptor
     * @param consumer event consumer
     * @return handle for closing the subscription
     */
    public AutoCloseable subscribe(
            final Collection<String> relayUrls,
            final NostrSubscription subscription,
            final Consumer<NostrEvent> consumer) {
        Objects.requireNonNull(subscription, "subscription");
        Objects.requireNonNull(consumer, "consumer");
        // Use cached available relays - client.subscribe() will fail if not connected
        List<NostrRelayClient> targets = selectClients(relayUrls, RelaySelectionPolicy.OperationType.SUBSCRIBE);

        LOGGER.debug("nostr_gateway subscribe_started subscription_name={} relay_count={} relay_selection={} outcome=subscribing",
                subscription.name(), targets.size(), relayUrls != null && !relayUrls.isEmpty() ? "custom" : "default");

        // Wrap consumer with signature verification
        Consumer<NostrEvent> verifiedConsumer = wrapWithSignatureVerification(consumer, subscription.name());

        List<AutoCloseable> handles = new ArrayList<>();
        for (NostrRelayClient client : targets) {
            // If any relay rejects the subscription, the handles already opened are closed and the
            // error is rethrown. Subscription is all-or-nothing for the caller.
            try {
                handles.add(client.subscribe(subscription, verifiedConsumer));
                LOGGER.trace("nostr_gateway relay_subscription_established subscription_name={} url={}",
                        subscription.name(), client.url());
            } catch (RuntimeException e) {
                LOGGER.error("nostr_gateway relay_subscription_failed subscription_name={} url={} reason={} impact=subscription_incomplete",
                        subscription.name(), client.url(), e.getMessage(), e);
                handles.forEach(handle -> {
                    try {
                        handle.close();
                    } catch (Exception e2) {
                        LOGGER.warn("nostr_gateway relay_subscription_cleanup_failed subscription_name={} reason={} impact=resource_leak_risk",
                                subscription.name(), e2.getMessage(), e2);
                    }
                });
                throw e;
            }
        }
        // The returned handle closes every relay subscription and logs each failure, so one
        // failing close does not stop the others.
        return () -> {
            for (AutoCloseable handle : handles) {
                try {
                    handle.close();
                } catch (Exception e1) {
                    LOGGER.warn("nostr_gateway relay_subscription_cleanup_failed subscription_name={} reason={} impact=resource_leak_risk",
                            subscription.name(), e1.getMessage(), e1);
                }
            }
        };
    }

    /**
     * Returns the identity key managed by this service.
     *
     * @return identity key
     */
    public IdentityKey identityKey() {
        ensureStarted();
        return identityKey;
    }

    /**
     * Returns the wallet signing key managed by this service.
     *
     * @return wallet signing key
     */
    public WalletSigningKey walletSigningKey() {
        ensureStarted();
        return walletSigningKey;
    }

    /**
     * Returns health scores for all registered relays.
     *
     * @return map of relay URL to health score
     */
    public Map<String, Double> getRelayHealthSummary() {
        ensureStarted();
        return healthMonitor.getHealthSummary();
    }

    /**
     * Returns the health monitor for detailed metrics.
     *
     * @return health monitor
     */
    public RelayHealthMonitor getHealthMonitor() {
        return healthMonitor;
    }

    /**
     * Returns the re-evaluator for eviction management.
     *
     * @return re-evaluator
     */
    public RelayReEvaluator getReEvaluator() {
        return reEvaluator;
    }

    /**
     * Collects current relay telemetry snapshot.
     *
     * @return telemetry snapshot
     */
    public RelayTelemetry getRelayTelemetry() {
        return telemetryCollector.collect();
    }

    /**
     * Collects telemetry and logs it.
     */
    public void logRelayTelemetry() {
        telemetryCollector.collectAndLog();
    }

    /**
     * Performs re-evaluation of evicted relays.
     * Attempts to reconnect to eligible relays and promotes healthy ones back to active pool.
     *
     * @return number of relays promoted back to active
     */
    public int performRelayReEvaluation() {
        ensureStarted();
        return reEvaluator.performReEvaluation(this::attemptRelayRecovery);
    }

    /**
     * Attempts to recover a relay connection.
     * Called by re-evaluator for eligible relays.
     */
    private void attemptRelayRecovery(String relayUrl) {
        LOGGER.info("nostr_gateway relay_recovery_attempt url={}", relayUrl);

        // Any failure, including a missing relay option after reload, is logged and recorded as a
        // failed connection attempt. Nothing is thrown back to the re-evaluator.
        try {
            NostrRelayOption option = findRelayOption(relayUrl);
            NostrRelayClient client = clientFactory.create(option, identityKey, walletSigningKey);
            client.connect();

            if (option.requiresAuth()) {
                try {
                    client.enableAuth(identityKey, walletSigningKey);
                } catch (RuntimeException authError) {
                    try {
                        client.close();
                    } catch (Exception closeError) {
                        authError.addSuppressed(closeError);
                    }
                    throw authError;
                }
                LOGGER.debug("nostr_gateway relay_auth_enabled url={} outcome=auth_enabled", relayUrl);
            }

            healthMonitor.recordConnectionAttempt(relayUrl, true);

            // Check if relay has recovered sufficiently
            Double score = healthMonitor.calculateScore(relayUrl);
            // A null score means the monitor has no score for the relay, which is treated as still
            // unhealthy. The fresh connection is then closed instead of kept.
            if (score != null && score >= healthMonitor.getEvictionThreshold()) {
                // Add relay to active clients
                synchronized (this) {
                    // The client is added through the same copy-and-swap under the lock used by
                    // eviction, so concurrent changes are not lost.
                    Map<String, NostrRelayClient> mutableClients = new LinkedHashMap<>(activeClients);
                    mutableClients.put(relayUrl, client);
                    activeClients = Collections.unmodifiableMap(mutableClients);
                }
                reEvaluator.promoteRelay(relayUrl);
                LOGGER.info("nostr_gateway relay_recovered url={} score={} outcome=promoted_to_active",
                        relayUrl, score);
            } else {
                client.close();
                LOGGER.warn("nostr_gateway relay_recovery_failed url={} score={} reason=still_unhealthy outcome=remains_evicted",
                        relayUrl, score);
            }
        } catch (Exception e) {
            healthMonitor.recordConnectionAttempt(relayUrl, false);
            LOGGER.warn("nostr_gateway relay_recovery_failed url={} reason={} outcome=will_retry_later",
                    relayUrl, e.getMessage(), e);
        }
    }

    // --- Relay selection logic ---

    /**
     * Selects relay clients for an operation using configured policies with segregation support.
     *
     * Thread-safe: Captures immutable snapshot of activeClients.
     *
     * @param relayUrls specific relay URLs to target (null for default)
     * @param operationType type of operation being performed
     * @return list of selected relay clients
     */
    private List<NostrRelayClient> selectClients(
            final Collection<String> relayUrls,
            final RelaySelectionPolicy.OperationType operationType) {
        ensureStarted();
        // Capture immutable snapshot for thread-safe access
        final Map<String, NostrRelayClient> clients = activeClients;

        // If specific relay URLs provided, filter active clients to those URLs
        if (relayUrls != null && !relayUrls.isEmpty()) {
            // A single trailing slash is stripped from requested URLs before matching. Active keys
            // are used exactly as configured, so a configured URL that ends in "/" never matches
            // here.
            Set<String> normalized = relayUrls.stream()
                    .map(url -> url.endsWith("/") ? url.substring(0, url.length() - 1) : url)
                    .collect(Collectors.toSet());
            List<NostrRelayClient> targets = new ArrayList<>();
            for (Map.Entry<String, NostrRelayClient> entry : clients.entrySet()) {
                if (normalized.contains(entry.getKey())) {
                    targets.add(entry.getValue());
                }
            }
            // Explicit targets bypass the selection policy and read/write segregation. Unknown or
            // inactive URLs are dropped silently, so the result may be empty.
            return targets;
        }

        // Use relay selection policy with segregation support
        List<RelayConnection> candidateRelays = relaySet.getRelaysFor(operationType);

        // Filter to relays that are currently active
        List<RelayConnection> availableRelays = candidateRelays.stream()
                .filter(relayConn -> clients.containsKey(relayConn.url()))
                .toList();

        // If none of the read or write relays for this operation is active, the operation goes to
        // every active client. This can send a publish to a read-only relay.
        if (availableRelays.isEmpty()) {
            // Fallback: return all active clients if no candidate relay is active
            LOGGER.warn("nostr_gateway no_available_relays operation_type={} candidate_count={} outcome=using_all_relays",
                    operationType, candidateRelays.size());
            return List.copyOf(clients.values());
        }

        // Request all available relays
        int requestedCount = availableRelays.size();

        // Create selection context for the operation type
        RelaySelectionPolicy.SelectionContext context = switch (operationType) {
            case PUBLISH -> RelaySelectionPolicy.SelectionContext.forPublish();
            case SUBSCRIBE -> RelaySelectionPolicy.SelectionContext.forSubscribe();
            case QUERY -> RelaySelectionPolicy.SelectionContext.forQuery();
        };

        List<RelayConnection> selectedRelays = selectionPolicy.select(
                availableRelays, requestedCount, context);

        // Map selected RelayConnections back to NostrRelayClients
        return selectedRelays.stream()
                .map(relayConn -> clients.get(relayConn.url()))
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Ensures the service has been started.
     * Triggers start() if not already initialized.
     */
    private synchronized void ensureStarted() {
        // Any public accessor can trigger a full start, including loading keys and connecting to
        // relays, on its first call.
        if (!started) {
            LOGGER.debug("nostr_gateway ensure_started_triggered reason=lazy_start outcome=starting");
            start();
        }
    }

    /**
     * Wraps a consumer with signature verification.
     * Verifies event signatures before delivering to the consumer.
     *
     * @param consumer the consumer to wrap
     * @param subscriptionName subscription name for logging
     * @return wrapped consumer with verification
     */
    private Consumer<NostrEvent> wrapWithSignatureVerification(
            Consumer<NostrEvent> consumer,
            String subscriptionName) {
        return event -> {
            // Every event must carry a valid signature
            if (event.sig() != null && !event.sig().isEmpty()) {
                var result = eventVerifier.verify(event, event.sig());
                if (result.isValid()) {
                    LOGGER.trace("nostr_gateway event_signature_verified subscription={} event_id={} outcome=accepted",
                            subscriptionName, event.id());
                    consumer.accept(event);
                } else {
                    LOGGER.error("nostr_gateway event_signature_invalid subscription={} event_id={} reason={} message={} outcome=rejected_security_event",
                            subscriptionName, event.id(), result.getFailureReason(), result.getFailureMessage());
                    // Reject invalid events - do not deliver to consumer
                }
            } else {
                // Event has no signature - cannot be verified, do not deliver to consumer
                LOGGER.warn("nostr_gateway event_received_without_signature subscription={} event_id={} outcome=rejected",
                        subscriptionName, event.id());
            }
        };
    }

    @Override
    public synchronized void close() {
        LOGGER.info("nostr_gateway shutdown_started active_relays={} outcome=closing", activeClients.size());

        // Persist health state before shutting down
        try {
            // Health state is saved before the clients close so the next start can restore scores
            // and evictions. A failed save does not stop shutdown.
            healthRepository.save(
                    healthMonitor.getAllMetrics(),
                    reEvaluator.getAllEvictedRelays()
            );
            LOGGER.info("nostr_gateway health_state_persisted");
        } catch (Exception e) {
            LOGGER.error("nostr_gateway health_state_persist_failed reason={}", e.getMessage(), e);
        }

        closeClients();
        started = false;
        LOGGER.info("nostr_gateway shutdown_completed outcome=closed");
    }

    private void closeClients() {
        // Read the map and replace it with an empty one before closing anything. Concurrent
        // selectors then see no clients instead of closing ones.
        Map<String, NostrRelayClient> clients = this.activeClients;
        this.activeClients = Map.of();
        relayCircuitBreakers.clear();

        for (NostrRelayClient client : clients.values()) {
            try {
                LOGGER.debug("nostr_gateway relay_close_attempt url={} outcome=closing", client.url());
                client.close();
                LOGGER.trace("nostr_gateway relay_close_completed url={}", client.url());
            } catch (Exception e) {
                LOGGER.warn("nostr_gateway relay_close_failed url={} reason={} impact=resource_leak_risk",
                        client.url(), e.getMessage(), e);
            }
        }
    }

    private CircuitBreaker circuitBreakerFor(NostrRelayClient client) {
        return relayCircuitBreakers.computeIfAbsent(client.url(), url -> CircuitBreaker.of(url, circuitBreakerConfig));
    }

    private static CircuitBreakerConfig buildCircuitBreakerConfigFromSystem() {
        // Defaults: a circuit opens at a 50% failure rate over the last 10 calls, once at least 5
        // calls are recorded. It stays open 30 s and then allows 2 trial calls.
        int failureRate = getIntProp("wallet.relay.circuitBreaker.failureRateThreshold", 50);
        String windowTypeStr = getProp("wallet.relay.circuitBreaker.windowType", "COUNT");
        int windowSize = getIntProp("wallet.relay.circuitBreaker.windowSize", 10);
        int minCalls = getIntProp("wallet.relay.circuitBreaker.minimumCalls", 5);
        long openWaitMs = getLongProp("wallet.relay.circuitBreaker.openWaitMs", 30000L);
        int halfOpenPermits = getIntProp("wallet.relay.circuitBreaker.permittedHalfOpen", 2);

        // Any value other than "TIME", ignoring case, including a typo, selects a count-based
        // window.
        CircuitBreakerConfig.SlidingWindowType windowType =
                "TIME".equalsIgnoreCase(windowTypeStr) ?
                        CircuitBreakerConfig.SlidingWindowType.TIME_BASED :
                        CircuitBreakerConfig.SlidingWindowType.COUNT_BASED;

        return CircuitBreakerConfig.custom()
                .failureRateThreshold(failureRate)
                .slidingWindowType(windowType)
                .slidingWindowSize(windowSize)
                .minimumNumberOfCalls(minCalls)
                .waitDurationInOpenState(java.time.Duration.ofMillis(openWaitMs))
                .permittedNumberOfCallsInHalfOpenState(halfOpenPermits)
                .build();
    }

    // Reads a system property, falling back to the matching environment variable (dots to underscores, upper case)
    private static String getProp(String key, String def) {
        String v = System.getProperty(key);
        // Example: "wallet.relay.circuitBreaker.windowSize" falls back to the
        // WALLET_RELAY_CIRCUITBREAKER_WINDOWSIZE environment variable. A blank property counts as
        // missing.
        if (v == null || v.isBlank()) v = System.getenv(key.replace('.', '_').toUpperCase());
        return v != null && !v.isBlank() ? v : def;
    }

    /**
     * Returns the URLs of the currently active relays.
     *
     * @return immutable list of relay URLs
     */
    public List<String> getConfiguredRelayUrls() {
        ensureStarted();
        // These are the currently connected relay URLs in insertion order, not every configured
        // relay. Evicted or failed relays are absent.
        return activeClients.keySet().stream().toList();
    }

    private static int getIntProp(String key, int def) {
        // An unparsable value quietly falls back to the default instead of failing construction.
        try { return Integer.parseInt(getProp(key, Integer.toString(def))); } catch (Exception ignored) { return def; }
    }

    private static long getLongProp(String key, long def) {
        try { return Long.parseLong(getProp(key, Long.toString(def))); } catch (Exception ignored) { return def; }
    }
}
