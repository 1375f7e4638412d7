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
 * Coordinates Nostr relay clients based on wallet configuration and provides pub/sub accessors.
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
    private static final int EVICTION_OPERATION_THRESHOLD = 25;
    private static final long MIN_EVICTION_INTERVAL_NANOS = Duration.ofSeconds(15).toNanos();

    private final AtomicLong operationsSinceLastEvictionCheck = new AtomicLong();
    private final AtomicBoolean evictionCheckRunning = new AtomicBoolean();
    private volatile long lastEvictionCheckNanos = System.nanoTime();

    private volatile Map<String, NostrRelayClient> activeClients = Map.of();
    private volatile RelaySet relaySet;
    private final ConcurrentMap<String, CircuitBreaker> relayCircuitBreakers = new ConcurrentHashMap<>();
    private final CircuitBreakerConfig circuitBreakerConfig;
    private volatile boolean started;
    private volatile IdentityKey identityKey;
    private volatile WalletSigningKey walletSigningKey;
    private volatile NostrGatewayConfig config = new NostrGatewayConfig(List.of());

    /**
     * Creates a gateway service with segregated relay selection, health monitoring, and telemetry.
     *
     * @param configSupplier Supplier for gateway configuration
     * @param identityKeyService Service for managing identity keys
     * @param walletKeyManager Manager for wallet keys
     * @param clientFactory Factory for creating relay clients
     * @param selectionPolicy Relay selection strategy (Random or Sticky)
     * @param healthMonitor Health monitor for tracking relay metrics
     * @param reEvaluator Re-evaluator for managing failed relays
     * @param healthRepository Repository for persisting health state
     * @param telemetryEnabled Whether telemetry collection is enabled
     */
    public NostrGatewayService(Supplier<NostrGatewayConfig> configSupplier,
                               IdentityKeyService identityKeyService,
                               WalletKeyManager walletKeyManager,
                               NostrRelayClientFactory clientFactory,
                               RelaySelectionPolicy selectionPolicy,
                               RelayHealthMonitor healthMonitor,
                               RelayReEvaluator reEvaluator,
                               RelayHealthRepository healthRepository,
                               boolean telemetryEnabled) {
        this.configSupplier = Objects.requireNonNull(configSupplier, "configSupplier");
        this.identityKeyService = Objects.requireNonNull(identityKeyService, "identityKeyService");
        this.walletKeyManager = Objects.requireNonNull(walletKeyManager, "walletKeyManager");
        this.clientFactory = Objects.requireNonNull(clientFactory, "clientFactory");
        this.selectionPolicy = Objects.requireNonNull(selectionPolicy, "selectionPolicy");
        this.healthMonitor = Objects.requireNonNull(healthMonitor, "healthMonitor");
        this.reEvaluator = Objects.requireNonNull(reEvaluator, "reEvaluator");
        this.healthRepository = Objects.requireNonNull(healthRepository, "healthRepository");
        this.telemetryCollector = new RelayTelemetryCollector(healthMonitor, reEvaluator, telemetryEnabled);
        // One verifier instance is shared by every subscription callback.
        this.eventVerifier = new NostrEventVerifier();  // Initialize cryptographic verifier (NIP-01)
        this.circuitBreakerConfig = buildCircuitBreakerConfigFromSystem();
    }

    /**
     * Creates a gateway service with relay selection and default health components.
     * Telemetry is enabled when the RELAY_TELEMETRY_ENABLED environment variable is "true".
     *
     * @param configSupplier supplier for gateway configuration
     * @param identityKeyService identity key service
     * @param walletKeyManager wallet key manager
     * @param clientFactory client factory for creating relay clients
     * @param selectionPolicy relay selection strategy (Random or Sticky)
     */
    public NostrGatewayService(Supplier<NostrGatewayConfig> configSupplier,
                               IdentityKeyService identityKeyService,
                               WalletKeyManager walletKeyManager,
                               NostrRelayClientFactory clientFactory,
                               RelaySelectionPolicy selectionPolicy) {
        this(configSupplier, identityKeyService, walletKeyManager, clientFactory, selectionPolicy,
             new RelayHealthMonitor(), new RelayReEvaluator(), new RelayHealthRepository(), isTelemetryEnabled());
    }

    /**
     * Creates a gateway service with default health components and Random policy.
     *
     * @param configSupplier supplier for gateway configuration
     * @param identityKeyService identity key service
     * @param walletKeyManager wallet key manager
     * @param clientFactory client factory for creating relay clients
     */
    public NostrGatewayService(Supplier<NostrGatewayConfig> configSupplier,
                               IdentityKeyService identityKeyService,
                               WalletKeyManager walletKeyManager,
                               NostrRelayClientFactory clientFactory) {
        this(configSupplier, identityKeyService, walletKeyManager, clientFactory,
             RelaySelectionPolicyType.RANDOM.createPolicy());
    }

    /**
     * Only the exact string "true", ignoring case, enables telemetry. An unset variable leaves it
     * off.
     */
    private static boolean isTelemetryEnabled() {
        String env = System.getenv("RELAY_TELEMETRY_ENABLED");
        return "true".equalsIgnoreCase(env);
    }

    /**
     * Creates a gateway service using wallet config loaders and default storage paths.
     * Uses STICKY relay selection policy by default.
     *
     * @return configured gateway service instance
     */
    public static NostrGatewayService createDefault() {
        StoragePaths.ensureDirs();
        Path home = StoragePaths.walletHome();
        SecureKeyStore secureKeyStore = SecureKeyStore.create(home);
        RelaySelectionPolicy policy = RelaySelectionPolicyType.STICKY.createPolicy();
        return new NostrGatewayService(() -> NostrGatewayConfig.load(home),
                new IdentityKeyService(home),
                new WalletKeyManager(secureKeyStore),
                new NostrJavaRelayClientFactory(),
                policy);
    }

    public static NostrGatewayService createDefaultWithFactory(NostrRelayClientFactory clientFactory) {
        StoragePaths.ensureDirs();
        Path home = StoragePaths.walletHome();
        SecureKeyStore secureKeyStore = SecureKeyStore.create(home);
        RelaySelectionPolicy policy = RelaySelectionPolicyType.STICKY.createPolicy();
        return new NostrGatewayService(() -> NostrGatewayConfig.load(home),
                new IdentityKeyService(home),
                new WalletKeyManager(secureKeyStore),
                clientFactory,
                policy);
    }

    /**
     * Loads configuration, prepares keys, and establishes relay connections.
     */
    public synchronized void start() {
        if (started) {
            LOGGER.debug("nostr_gateway start_skipped reason=already_started active_relays={}",
                    activeClients.size());
            return;
        }
        // Eviction bookkeeping is reset, so a restart does not inherit a stale counter or a stuck
        // running flag.
        operationsSinceLastEvictionCheck.set(0);
        lastEvictionCheckNanos = System.nanoTime();
        evictionCheckRunning.set(false);
        // Config and keys are loaded before the relays are built. The relay clients need both keys
        // at creation, and findRelayOption reads this config.
        this.config = configSupplier.get();
        this.identityKey = identityKeyService.loadOrCreate();
        LOGGER.info("GATEWAY: Loaded identity key, pubkey: {} (length: {})",
                identityKey.publicKeyHex(), identityKey.publicKeyHex().length());
        this.walletSigningKey = walletKeyManager.loadOrCreate(identityKey);

        // Restore health state from previous sessions
        try {
            RelayHealthSnapshot snapshot = healthRepository.load();
            if (!snapshot.isEmpty()) {
                healthMonitor.restoreMetrics(snapshot.metrics());
                reEvaluator.restoreEvictedRelays(snapshot.evictedRelays());
                LOGGER.info("nostr_gateway health_state_restored metrics={} evicted={}",
                        snapshot.metrics().size(), snapshot.evictedRelays().size());
            }
        } catch (Exception e) {
            LOGGER.warn("nostr_gateway health_state_restore_failed reason={} impact=starting_fresh",
                    e.getMessage(), e);
        }

        // Build segregated relay set
        this.relaySet = buildRelaySet(config);
        LOGGER.info("nostr_gateway initialization_started relay_count={} segregated={}",
                relaySet.totalRelayCount(), relaySet.isSegregated());

        // Connect to all relays (union of write + read sets)
        Map<String, NostrRelayClient> connectedClients = new LinkedHashMap<>();
        for (RelayConnection relayConn : relaySet.allRelays()) {
            LOGGER.debug("nostr_gateway relay_connect_attempt url={} status={} outcome=connecting",
                    relayConn.url(), relayConn.status());

            // Register relay for health monitoring
            healthMonitor.registerRelay(relayConn.url());

            try {
                // Throws IllegalStateException when the URL is in none of the config lists. That
                // error is caught below like any connect failure.
                NostrRelayOption option = findRelayOption(relayConn.url());
                NostrRelayClient client = clientFactory.create(option, identityKey, walletSigningKey);
                client.connect();

                // Record successful connection
                healthMonitor.recordConnectionAttempt(relayConn.url(), true);
                LOGGER.info("nostr_gateway relay_connected url={} auth_required={} outcome=connected",
                        relayConn.url(), option.requiresAuth());

                // Auth is enabled only after connect() has returned, so enableAuth always sees a
                // live connection. A failure in enableAuth is caught below like a connect failure,
                // and that relay is left out of the active set.
                if (option.requiresAuth()) {
                    client.enableAuth(identityKey, walletSigningKey);
                    LOGGER.debug("nostr_gateway relay_auth_enabled url={} outcome=auth_enabled",
                            relayConn.url());
                }
                connectedClients.put(relayConn.url(), client);
            } catch (RuntimeException e) {
                // Record failed connection
                healthMonitor.recordConnectionAttempt(relayConn.url(), false);
                LOGGER.warn("nostr_gateway relay_connect_failed url={} outcome=skipped error={}",
                        relayConn.url(), e.getMessage(), e);
                // Continue trying other relays in the set
            }
        }
        // A config that names relays but where every connection failed is a hard failure. A config
        // that names no relays at all starts in degraded mode and does not throw.
        if (connectedClients.isEmpty() && relaySet.totalRelayCount() > 0) {
            throw new IllegalStateException("nostr_gateway initialization_failed outcome=no_relays_available total_configured=" + relaySet.totalRelayCount());
        }
        if (connectedClients.isEmpty()) {
            LOGGER.warn("nostr_gateway started_without_relays outcome=degraded_mode impact=nostr_operations_unavailable");
        }
        this.activeClients = Collections.unmodifiableMap(connectedClients);
        // Sync circuit breakers with active clients
        relayCircuitBreakers.keySet().retainAll(connectedClients.keySet());
        this.started = true;

        long authEnabled = connectedClients.values().stream().filter(NostrRelayClient::isAuthEnabled).count();
        LOGGER.info("nostr_gateway initialization_completed relay_count={} write_relays={} read_relays={} auth_enabled_count={} outcome=ready",
                connectedClients.size(), relaySet.writeRelays().size(), relaySet.readRelays().size(), authEnabled);
    }

    /**
     * Builds a RelaySet from gateway configuration.
     * Supports both segregated (write-only/read-only) and unified relay configurations.
     */
    private RelaySet buildRelaySet(NostrGatewayConfig config) {
        if (config.hasSegregatedRelays()) {
            // Configuration has explicit write-only and/or read-only relays
            List<NostrRelayOption> writeOptions = config.writeRelays().isEmpty() ?
                    config.relays() : config.writeRelays();
            List<NostrRelayOption> readOptions = config.readRelays().isEmpty() ?
                    config.relays() : config.readRelays();

            List<RelayConnection> writeRelays = buildRelayConnections(writeOptions, NostrRelayOption::canWrite);
            List<RelayConnection> readRelays = buildRelayConnections(readOptions, NostrRelayOption::canRead);

            return new RelaySet(writeRelays, readRelays);
        } else {
            // Unified configuration - each relay can both read and write
            List<NostrRelayOption> unifiedOptions = config.relays();
            if (unifiedOptions.isEmpty()) {
                // No relays configured - degraded mode
                LOGGER.warn("nostr_gateway initialized_without_relays outcome=degraded_mode impact=nostr_operations_unavailable");
                return new RelaySet(java.util.List.of(), java.util.List.of());
            }

            List<RelayConnection> writeRelays = buildRelayConnections(unifiedOptions, NostrRelayOption::canWrite);
            List<RelayConnection> readRelays = buildRelayConnections(unifiedOptions, NostrRelayOption::canRead);

            return new RelaySet(writeRelays, readRelays);
        }
    }

    /**
     * Filters relay options by predicate and converts to RelayConnection objects.
     */
    private List<RelayConnection> buildRelayConnections(List<NostrRelayOption> options,
                                                         Predicate<NostrRelayOption> filter) {
        return options.stream()
                .filter(filter)
                .map(option -> RelayConnection.connected(option.url()))
                .collect(Collectors.toList());
    }

    /**
     * Finds relay option configuration by URL from any of the configured relay lists.
     */
    private NostrRelayOption findRelayOption(String url) {
        // The lists are searched in order: unified, then write, then read. When a URL appears more
        // than once, the first match supplies its options, such as requiresAuth.
        return Stream.of(config.relays(), config.writeRelays(), config.readRelays())
                .flatMap(List::stream)
                .filter(option -> option.url().equals(url))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No relay option found for URL: " + url));
    }

    /**
     * Reloads configuration and reconnects relays.
     */
    public synchronized void reload() {
        LOGGER.info("nostr_gateway reload_requested active_relays={} outcome=reloading", activeClients.size());
        // Clients are closed before restarting, but health state is not saved here. The monitor
        // keeps its in-memory metrics, and start() then merges the stored snapshot into them.
        closeClients();
        this.started = false;
        start();
    }

    /**
     * @return configured relay options.
     */
    public synchronized List<NostrRelayOption> activeRelayOptions() {
        ensureStarted();
        // This returns only the unified relay list, not the write-only or read-only ones.
        return List.copyOf(config.relays());
    }

    /**
     * @return a map of relay URL to NIP-42 authentication enablement status.
     */
    public Map<String, Boolean> relayAuthStates() {
        Map<String, NostrRelayClient> clients;
        synchronized (this) {
            ensureStarted();
            clients = this.activeClients;
        }

        LOGGER.debug("nostr_gateway auth_state_inspected relay_count={}", clients.size());
        // Keys come from each client's own url(). Two clients that report the same url would make
        // toUnmodifiableMap throw.
        return clients.values().stream()
                .collect(Collectors.toUnmodifiableMap(
                        NostrRelayClient::url,
                        NostrRelayClient::isAuthEnabled));
    }

    /**
     * Publishes an event to the relays chosen by the selection policy.
     *
     * @param event structured Nostr event payload.
     */
    public void publish(NostrEvent event) {
        publish(event, null);
    }

    /**
     * Publishes an event to the specified relays.
     *
     * @param event structured Nostr event payload.
     * @param relayUrls target relays.
     */
    public void publish(NostrEvent event, Collection<String> relayUrls) {
        dispatch(event, relayUrls);
    }

    /**
     * Publishes an event to the relays chosen by the selection policy and reports which relays
     * took it.
     *
     * @param event structured Nostr event payload.
     * @return URLs of the relays the event was dispatched to, in dispatch order.
     */
    public List<String> publishWithAcks(NostrEvent event) {
        return dispatch(event, null);
    }

    private List<String> dispatch(NostrEvent event, Collection<String> relayUrls) {
        Objects.requireNonNull(event, "event");
        List<NostrRelayClient> targets = selectClients(relayUrls, RelaySelectionPolicy.OperationType.PUBLISH);
        LOGGER.debug("nostr_gateway publish_started event_id={} relay_count={} relay_selection={} outcome=dispatching",
                event.id(), targets.size(), (relayUrls == null || relayUrls.isEmpty()) ? "default" : "custom");
        List<String> dispatchedUrls = new ArrayList<>();
        List<String> circuitOpen = new ArrayList<>();

        for (NostrRelayClient client : targets) {
            CircuitBreaker breaker = circuitBreakerFor(client);
            Instant start = Instant.now();
            try {
                // Calls go through a per-relay circuit breaker. An open breaker throws
                // CallNotPermittedException without calling the relay, and that exception is
                // handled on its own below.
                CircuitBreaker.decorateRunnable(breaker, () -> client.publish(event)).run();
                Duration latency = Duration.between(start, Instant.now());
                healthMonitor.recordOperation(client.url(), true, latency);
                maybeEvictUnhealthyRelays();
                LOGGER.trace("nostr_gateway relay_publish_succeeded event_id={} url={} latency_ms={}",
                        event.id(), client.url(), latency.toMillis());
                dispatchedUrls.add(client.url());
            } catch (CallNotPermittedException e) {
                // Circuit breaker is open - record failure and skip this relay instead of aborting all.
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
                // Any other relay error stops the whole publish. Relays later in the target list
                // are not tried, and relays earlier in it have already received the event.
                throw e;
            }
        }

        if (!circuitOpen.isEmpty()) {
            LOGGER.warn("nostr_gateway relay_circuits_open event_id={} skipped_relays={} impact=partial_dispatch",
                    event.id(), String.join(",", circuitOpen));
        }

        // The exception is thrown only when relays were targeted and every one was skipped by an
        // open circuit. An empty target list returns normally, with nothing sent.
        if (!targets.isEmpty() && dispatchedUrls.isEmpty()) {
            throw new RelayUnavailableException("all-relays");
        }

        LOGGER.info("nostr_gateway publish_completed event_id={} dispatched_relays={} outcome=published",
                event.id(), dispatchedUrls.size());
        return dispatchedUrls;
    }

    private void maybeEvictUnhealthyRelays() {
        long operations = operationsSinceLastEvictionCheck.incrementAndGet();
        long now = System.nanoTime();
        long lastCheck = lastEvictionCheckNanos;

        // A pass runs when either limit is reached: 25 operations since the last check, or 15
        // seconds since it, whichever comes first. For example, 3 publishes spread over 20 seconds
        // trigger a pass on the third one.
        boolean operationThresholdReached = operations >= EVICTION_OPERATION_THRESHOLD;
        boolean timeThresholdReached = now - lastCheck >= MIN_EVICTION_INTERVAL_NANOS;

        if (!operationThresholdReached && !timeThresholdReached) {
            return;
        }

        // Only one thread runs an eviction pass at a time. Other threads that cross a threshold
        // while a pass is running return at once, and their operations still count toward the next
        // pass.
        if (!evictionCheckRunning.compareAndSet(false, true)) {
            return;
        }

        try {
            // The counter and the timestamp are reset before evicting, not after, so operations
            // recorded during a slow pass count toward the next window.
            operationsSinceLastEvictionCheck.getAndSet(0);
            lastEvictionCheckNanos = now;
            evictUnhealthyRelays();
        } finally {
            evictionCheckRunning.set(false);
        }
    }

    private void evictUnhealthyRelays() {
        Map<String, Double> evictionCandidates = healthMonitor.getRelaysForEviction();
        if (evictionCandidates.isEmpty()) {
            return;
        }

        Map<String, NostrRelayClient> removedClients = new LinkedHashMap<>();
        Map<String, Double> evictedScores = new LinkedHashMap<>();

        // The new client map is built from a copy and published in one volatile write. Readers
        // that grabbed the old map keep a consistent snapshot.
        synchronized (this) {
            if (activeClients.isEmpty()) {
                return;
            }

            Map<String, NostrRelayClient> mutableClients = new LinkedHashMap<>(activeClients);
            boolean modified = false;

            for (Map.Entry<String, Double> entry : evictionCandidates.entrySet()) {
                String url = entry.getKey();
                // Relays the re-evaluator already holds as evicted are skipped, so they are not
                // evicted twice or have their recorded score overwritten.
                if (reEvaluator.isEvicted(url)) {
                    continue;
                }

                NostrRelayClient removed = mutableClients.remove(url);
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

        // Clients are closed outside the lock, so slow socket shutdowns do not block start, reload
        // or selection.
        for (Map.Entry<String, NostrRelayClient> entry : removedClients.entrySet()) {
            try {
                entry.getValue().close();
            } catch (Exception e) {
                LOGGER.warn("nostr_gateway relay_close_failed url={} reason={} impact=resource_leak_risk",
                        entry.getKey(), e.getMessage(), e);
            }
        }

        double threshold = healthMonitor.getEvictionThreshold();
        for (Map.Entry<String, Double> entry : evictedScores.entrySet()) {
            LOGGER.warn("nostr_gateway relay_evicted url={} score={} threshold={} outcome=removed_from_active",
                    entry.getKey(), entry.getValue(), threshold);
        }
    }

    /**
     * Subscribes to a Nostr subscription across the relays chosen by the selection policy.
     * The returned AutoCloseable must be closed to clean up resources.
     *
     * @param subscription subscription definition.
     * @param consumer consumer invoked when events arrive.
     * @return AutoCloseable to cancel the subscription.
     */
    public AutoCloseable subscribe(NostrSubscription subscription, Consumer<NostrEvent> consumer) {
        return subscribe(null, subscription, consumer);
    }

    /**
     * Subscribes to configured relays with a server-side composed filter.
     *
     * @param name subscription ID
     * @param serverFilter composed server-side filter
     * @param consumer consumer invoked when events arrive
     * @return AutoCloseable to cancel the subscription
     */
    public AutoCloseable subscribe(String name, NostrServerSideFilter serverFilter, Consumer<NostrEvent> consumer) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(serverFilter, "serverFilter");
        return subscribe(new NostrSubscription(name, serverFilter), consumer);
    }

    /**
     * Queries for events matching the specified filter across the selected relays.
     * Uses a subscription-based approach with a timeout to retrieve results.
     *
     * @param filter the Nostr filter criteria (NIP-01)
     * @param timeout maximum time to wait for results
     * @return list of matching events (may be empty)
     */
    public List<NostrEvent> queryEvents(NostrServerSideFilter filter, Duration timeout) {
        Objects.requireNonNull(filter, "filter");
        Objects.requireNonNull(timeout, "timeout");

        ensureStarted();

        java.util.concurrent.ConcurrentHashMap<String, NostrEvent> events = new java.util.concurrent.ConcurrentHashMap<>();
        // The name is unique only to the millisecond, so two queries started in the same
        // millisecond share a subscription id.
        String subscriptionName = "query-" + System.currentTimeMillis();

        LOGGER.debug("nostr_gateway query_started subscription={} timeout_ms={} outcome=subscribing",
                     subscriptionName, timeout.toMillis());

        try {
            // Events are de-duplicated by id, because the same event usually arrives from several
            // relays. Only the first copy is kept.
            try (AutoCloseable subscription = subscribe(subscriptionName, filter, event -> {
                events.putIfAbsent(event.id(), event);
                LOGGER.trace("nostr_gateway query_event_received subscription={} event_id={} total_collected={}",
                            subscriptionName, event.id(), events.size());
            })) {
                // This blocks for the whole timeout even if results arrive early. A zero timeout
                // returns whatever arrived while the subscription was being set up.
                Thread.sleep(timeout.toMillis());
                LOGGER.info("nostr_gateway query_completed subscription={} events_collected={} outcome=success",
                           subscriptionName, events.size());
                return new ArrayList<>(events.values());
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers further up can still see
            // the interruption.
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
     * Convenience helper to subscribe to Text Notes (Kind 1) filtered by authors and minimum timestamp,
     * with a server-side limit.
     *
     * @param name subscription name/id
     * @param authorHex x-only public keys (hex)
     * @param since minimum created_at for inclusive matching
     * @param limit maximum events to receive
     * @param consumer consumer invoked when events arrive
     * @return AutoCloseable to cancel the subscription
     */
    public AutoCloseable subscribeTextNotesByAuthorsSince(String name,
                                                          java.util.Collection<String> authorHex,
                                                          java.time.Instant since,
                                                          int limit,
                                                          Consumer<NostrEvent> consumer) {
        NostrServerSideFilter serverFilter = NostrFilterBuilder.textNotesByAuthorsSince(authorHex, since, limit);
        return subscribe(name, serverFilter, consumer);
    }

    /**
     * Subscribes to a Nostr subscription across specific relays.
     * The returned AutoCloseable must be closed to clean up resources.
     *
     * @param relayUrls target relays for subscription.
     * @param name subscription name.
     * @param serverFilter composed server-side filter.
     * @param consumer consumer invoked when events arrive.
     * @return AutoCloseable to cancel the subscription.
     */
    public AutoCloseable subscribe(java.util.Collection<String> relayUrls,
                                    String name,
                                    NostrServerSideFilter serverFilter,
                                    Consumer<NostrEvent> consumer) {
        Objects.requireNonNull(relayUrls, "relayUrls");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(serverFilter, "serverFilter");
        return subscribe(relayUrls, new NostrSubscription(name, serverFilter), consumer);
    }

    /**
     * Subscribes to a Nostr subscription definition across specific relays.
     *
     * @param relayUrls target relays for subscription.
     * @param subscription subscription definition.
     * @param consumer consumer invoked when events arrive.
     * @return AutoCloseable to cancel the subscription.
     */
    public AutoCloseable subscribe(java.util.Collection<String> relayUrls,
                                    NostrSubscription subscription,
                                    Consumer<NostrEvent> consumer) {
        Objects.requireNonNull(subscription, "subscription");
        Objects.requireNonNull(consumer, "consumer");
        List<NostrRelayClient> targets = selectClients(relayUrls, RelaySelectionPolicy.OperationType.SUBSCRIBE);
        LOGGER.debug("nostr_gateway subscribe_started subscription_name={} relay_count={} relay_selection={} outcome=subscribing",
                subscription.name(), targets.size(), (relayUrls == null || relayUrls.isEmpty()) ? "default" : "custom");

        // Wrap consumer with signature verification
        Consumer<NostrEvent> verifiedConsumer = wrapWithSignatureVerification(consumer, subscription.name());

        List<AutoCloseable> handles = new java.util.ArrayList<>();
        for (NostrRelayClient client : targets) {
            try {
                handles.add(client.subscribe(subscription, verifiedConsumer));
                LOGGER.trace("nostr_gateway relay_subscription_established subscription_name={} url={}",
                        subscription.name(), client.url());
            } catch (RuntimeException e) {
                LOGGER.error("nostr_gateway relay_subscription_failed subscription_name={} url={} reason={} impact=subscription_incomplete",
                        subscription.name(), client.url(), e.getMessage(), e);
                // Cleanup any successfully created subscriptions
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
        // The returned handle closes every relay subscription and logs each close failure, so one
        // failing relay does not stop the rest being closed.
        return () -> {
            for (AutoCloseable handle : handles) {
                try {
                    handle.close();
                } catch (Exception e) {
                    LOGGER.warn("nostr_gateway relay_subscription_cleanup_failed subscription_name={} reason={} impact=resource_leak_risk",
                            subscription.name(), e.getMessage(), e);
                }
            }
        };
    }

    /**
     * @return identity key managed by this gateway.
     */
    public IdentityKey identityKey() {
        ensureStarted();
        return identityKey;
    }

    /**
     * @return wallet signing key managed by this gateway.
     */
    public WalletSigningKey walletSigningKey() {
        ensureStarted();
        return walletSigningKey;
    }

    /**
     * Gets health scores for all configured relays.
     *
     * @return Map of relay URL to health score (0.0-1.0)
     */
    public Map<String, Double> getRelayHealthSummary() {
        ensureStarted();
        return healthMonitor.getHealthSummary();
    }

    /**
     * Gets the health monitor instance.
     *
     * @return Health monitor
     */
    public RelayHealthMonitor getHealthMonitor() {
        return healthMonitor;
    }

    /**
     * Gets the re-evaluator instance.
     *
     * @return Re-evaluator
     */
    public RelayReEvaluator getReEvaluator() {
        return reEvaluator;
    }

    // ===== Telemetry =====

    /**
     * Gets a snapshot of current relay telemetry metrics.
     *
     * @return Current telemetry snapshot
     */
    public RelayTelemetry getRelayTelemetry() {
        return telemetryCollector.collect();
    }

    /**
     * Logs relay telemetry if enabled.
     */
    public void logRelayTelemetry() {
        telemetryCollector.collectAndLog();
    }

    /**
     * Performs re-evaluation of evicted relays, attempting to re-promote
     * previously evicted relays.
     *
     * @return number of relays promoted back to active status
     */
    public int performRelayReEvaluation() {
        ensureStarted();
        return reEvaluator.performReEvaluation(this::attemptRelayRecovery);
    }

    private void attemptRelayRecovery(String relayUrl) {
        LOGGER.info("nostr_gateway relay_recovery_attempt url={}", relayUrl);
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

            // Connected - promote the relay if its score is healthy enough
            healthMonitor.recordConnectionAttempt(relayUrl, true);
            Double score = healthMonitor.calculateScore(relayUrl);
            // The relay is promoted only when its recomputed score meets the eviction threshold. A
            // null score, meaning the monitor has no metrics for it, counts as not healthy. The
            // new client is closed on that path so no connection leaks.
            if (score != null && score >= healthMonitor.getEvictionThreshold()) {
                // This is a copy-on-write update like the one in eviction. A recovered URL that is
                // already active has its client replaced here without the old client being closed.
                synchronized (this) {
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
            // Any failure during recovery, including a URL that is no longer in the config, is
            // recorded as a failed connection attempt and leaves the relay evicted for a later
            // retry.
            healthMonitor.recordConnectionAttempt(relayUrl, false);
            LOGGER.warn("nostr_gateway relay_recovery_failed url={} reason={} outcome=will_retry_later",
                    relayUrl, e.getMessage(), e);
        }
    }

    /**
     * Selects relays based on operation type.
     * Only relays with an active client are considered for selection.
     *
     * @param overrides optional relay URL overrides
     * @param operationType operation type for routing (PUBLISH, SUBSCRIBE, or QUERY)
     * @return selected relay clients
     */
    private List<NostrRelayClient> selectClients(Collection<String> overrides,
                                                  RelaySelectionPolicy.OperationType operationType) {
        ensureStarted();
        Map<String, NostrRelayClient> clients = this.activeClients;

        // If explicit URL overrides provided, use those directly
        if (overrides != null && !overrides.isEmpty()) {
            Set<String> normalized = overrides.stream()
                    .map(url -> url.endsWith("/") ? url.substring(0, url.length() - 1) : url)
                    .collect(Collectors.toSet());

            List<NostrRelayClient> targets = new ArrayList<>();
            for (Map.Entry<String, NostrRelayClient> entry : clients.entrySet()) {
                if (normalized.contains(entry.getKey())) {
                    targets.add(entry.getValue());
                }
            }
            // Relays named explicitly but none of them active: nothing could be sent or heard
            if (targets.isEmpty()) {
                throw new RelayUnavailableException(String.join(",", normalized));
            }
            return targets;
        }

        // Route to appropriate relay set based on operation type
        List<RelayConnection> candidateRelays = relaySet.getRelaysFor(operationType);

        // Keep only relays that currently have an active client
        List<RelayConnection> availableList = candidateRelays.stream()
                .filter(relayConn -> clients.containsKey(relayConn.url()))
                .toList();

        // When no relay in the operation's set has a live client, every active client is used
        // instead, even ones configured only for the other direction.
        if (availableList.isEmpty()) {
            // No available relays in the appropriate set - degraded mode
            // Fall back to using all active clients
            LOGGER.warn("nostr_gateway no_available_relays operation_type={} candidate_count={} outcome=using_all_relays",
                       operationType, candidateRelays.size());
            return java.util.List.copyOf(clients.values());
        }

        // Apply selection policy to ALL AVAILABLE relays in the operation-specific set
        int requestedCount = availableList.size();

        // Build appropriate context based on operation type
        RelaySelectionPolicy.SelectionContext context = switch (operationType) {
            case PUBLISH -> RelaySelectionPolicy.SelectionContext.forPublish();
            case SUBSCRIBE -> RelaySelectionPolicy.SelectionContext.forSubscribe();
            case QUERY -> RelaySelectionPolicy.SelectionContext.forQuery();
        };

        List<RelayConnection> selectedRelays =
            selectionPolicy.select(availableList, requestedCount, context);

        // Map selected relay connections back to clients
        return selectedRelays.stream()
                .map(relayConn -> clients.get(relayConn.url()))
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Most public accessors call this, so the first use starts the gateway lazily. That can throw
     * when every configured relay fails to connect.
     */
    private synchronized void ensureStarted() {
        if (!started) {
            LOGGER.debug("nostr_gateway ensure_started_triggered reason=lazy_start outcome=starting");
            start();
        }
    }

    private Consumer<NostrEvent> wrapWithSignatureVerification(Consumer<NostrEvent> consumer, String subscriptionName) {
        return event -> {
            // Check if event has a signature
            if (event.sig() != null && !event.sig().isEmpty()) {
                // Verify the event signature
                NostrEventVerifier.VerificationResult result = eventVerifier.verify(event, event.sig());

                if (result.isValid()) {
                    // Signature is valid, deliver the event
                    LOGGER.trace("nostr_gateway event_signature_verified subscription={} event_id={} outcome=accepted",
                                subscriptionName, event.id());
                    consumer.accept(event);
                } else {
                    // SECURITY: Invalid signature detected - log as ERROR and drop event
                    LOGGER.error("nostr_gateway event_signature_invalid subscription={} event_id={} reason={} message={} outcome=rejected_security_event",
                                subscriptionName, event.id(), result.getFailureReason(), result.getFailureMessage());
                    // DO NOT deliver invalid events to consumer
                }
            } else {
                // Event without signature - cannot be attributed to its pubkey (NIP-01), drop it
                LOGGER.warn("nostr_gateway event_received_without_signature subscription={} event_id={} outcome=rejected_missing_signature",
                           subscriptionName, event.id());
            }
        };
    }

    @Override
    public synchronized void close() {
        LOGGER.info("nostr_gateway shutdown_started active_relays={} outcome=closing", activeClients.size());

        // Persist health state before shutdown
        try {
            // Health state is saved before the clients are closed, so the last recorded metrics
            // are kept. A failed save does not stop the shutdown.
            healthRepository.save(
                    healthMonitor.getAllMetrics(),
                    reEvaluator.getAllEvictedRelays()
            );
            LOGGER.info("nostr_gateway health_state_persisted");
        } catch (Exception e) {
            LOGGER.error("nostr_gateway health_state_persist_failed reason={}", e.getMessage(), e);
            // Continue shutdown even if persist fails
        }

        closeClients();
        this.started = false;
        LOGGER.info("nostr_gateway shutdown_completed outcome=closed");
    }

    private void closeClients() {
        Map<String, NostrRelayClient> clients = this.activeClients;
        // The map is swapped for an empty one before closing, so concurrent selectors stop picking
        // clients that are being closed.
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
        // Each relay gets one breaker, named by its URL and created on first use. It then keeps
        // its state until the next start or close clears it.
        return relayCircuitBreakers.computeIfAbsent(client.url(), url -> CircuitBreaker.of(url, circuitBreakerConfig));
    }

    private static CircuitBreakerConfig buildCircuitBreakerConfigFromSystem() {
        int failureRate = getIntProp("wallet.relay.circuitBreaker.failureRateThreshold", 50);
        String windowTypeStr = getProp("wallet.relay.circuitBreaker.windowType", "COUNT");
        int windowSize = getIntProp("wallet.relay.circuitBreaker.windowSize", 10);
        int minCalls = getIntProp("wallet.relay.circuitBreaker.minimumCalls", 5);
        long openWaitMs = getLongProp("wallet.relay.circuitBreaker.openWaitMs", 30_000L);
        int halfOpenPermits = getIntProp("wallet.relay.circuitBreaker.permittedHalfOpen", 2);

        // Any value other than "TIME", ignoring case, gives a count-based window.
        CircuitBreakerConfig.SlidingWindowType windowType = "TIME".equalsIgnoreCase(windowTypeStr)
                ? CircuitBreakerConfig.SlidingWindowType.TIME_BASED
                : CircuitBreakerConfig.SlidingWindowType.COUNT_BASED;

        return CircuitBreakerConfig.custom()
                .failureRateThreshold(failureRate)
                .slidingWindowType(windowType)
                .slidingWindowSize(windowSize)
                .minimumNumberOfCalls(minCalls)
                .waitDurationInOpenState(Duration.ofMillis(openWaitMs))
                .permittedNumberOfCallsInHalfOpenState(halfOpenPermits)
                .build();
    }

    private static String getProp(String key, String def) {
        String v = System.getProperty(key);
        // A missing or blank system property falls back to an environment variable. For example,
        // wallet.relay.circuitBreaker.windowSize becomes WALLET_RELAY_CIRCUITBREAKER_WINDOWSIZE.
        if (v == null || v.isBlank()) v = System.getenv(key.replace('.', '_').toUpperCase());
        return v == null || v.isBlank() ? def : v;
    }

    /**
     * @return immutable list of currently configured relay URLs that are connected.
     */
    public java.util.List<String> getConfiguredRelayUrls() {
        ensureStarted();
        // This lists only relays that are connected right now, not evicted ones or ones that
        // failed to connect.
        return this.activeClients.keySet().stream().toList();
    }

    private static int getIntProp(String key, int def) {
        // A value that does not parse falls back to the default instead of failing construction.
        // Values that parse but are out of range go straight to the CircuitBreakerConfig builder.
        try { return Integer.parseInt(getProp(key, Integer.toString(def))); } catch (Exception ignore) { return def; }
    }

    private static long getLongProp(String key, long def) {
        try { return Long.parseLong(getProp(key, Long.toString(def))); } catch (Exception ignore) { return def; }
    }
}
