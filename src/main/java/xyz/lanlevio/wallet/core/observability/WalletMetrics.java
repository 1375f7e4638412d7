package xyz.lanlevio.wallet.core.observability;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.prometheusmetrics.PrometheusConfig;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;
import io.undertow.Undertow;
import io.undertow.util.Headers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.observability.spi.MetricsExtension;

/**
 * Micrometer metrics collection for Cashu wallet operations.
 * <p>
 * Metrics are exposed via a Prometheus HTTP endpoint and can be scraped by Prometheus.
 * </p>
 */
public class WalletMetrics implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(WalletMetrics.class);
    private static final int DEFAULT_METRICS_PORT = 9090;
    private static final String METRICS_PATH = "/metrics";

    /**
     * Guarded by the class lock: every accessor below is static synchronized.
     */
    private static WalletMetrics INSTANCE;

    private final PrometheusMeterRegistry registry;
    private final Undertow httpServer;
    private final boolean enabled;

    // Payment metrics
    private final Counter paymentTotal;
    private final Counter paymentSuccess;
    private final Counter paymentFailure;
    private final Counter proofImported;
    private final Counter proofSpent;
    private final Counter relayPublishTotal;
    private final Counter relayPublishSuccess;
    private final Counter relayPublishFailure;
    private final Counter cashuSnapshotPublishSuccess;
    private final Counter cashuSnapshotPublishFailure;
    private final Counter cashuSnapshotReceived;
    private final Counter cashuHistoryPublishSuccess;
    private final Counter cashuHistoryPublishFailure;
    private final Counter cashuHistoryReceived;
    private final Timer paymentTimer;
    private final Timer proofImportTimer;
    private final Timer relayPublishTimer;
    private final AtomicLong pendingProofs = new AtomicLong(0);
    private final AtomicLong currentBalance = new AtomicLong(0);
    private final AtomicLong connectedRelays = new AtomicLong(0);

    /**
     * All meters are registered on the passed registry, so even a no-op instance has working
     * counters that are just never exposed over HTTP.
     */
    private WalletMetrics(PrometheusMeterRegistry registry, Undertow httpServer, boolean enabled) {
        this.registry = registry;
        this.httpServer = httpServer;
        this.enabled = enabled;

        // Initialize counters
        this.paymentTotal = Counter.builder("wallet.payment.total")
                .description("Total payment attempts")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.paymentSuccess = Counter.builder("wallet.payment.success")
                .description("Successful payments")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.paymentFailure = Counter.builder("wallet.payment.failure")
                .description("Failed payments")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.proofImported = Counter.builder("wallet.proof.imported")
                .description("Proofs imported")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.proofSpent = Counter.builder("wallet.proof.spent")
                .description("Proofs spent")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.relayPublishTotal = Counter.builder("nostr.relay.publish.total")
                .description("Total relay publish attempts")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.relayPublishSuccess = Counter.builder("nostr.relay.publish.success")
                .description("Successful relay publishes")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.relayPublishFailure = Counter.builder("nostr.relay.publish.failure")
                .description("Failed relay publishes")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.cashuSnapshotPublishSuccess = Counter.builder("nostr.cashu.snapshot.publish.success")
                .description("Published NIP-60 snapshots successfully")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.cashuSnapshotPublishFailure = Counter.builder("nostr.cashu.snapshot.publish.failure")
                .description("Failed NIP-60 snapshot publishes")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.cashuSnapshotReceived = Counter.builder("nostr.cashu.snapshot.received")
                .description("Received NIP-60 snapshots")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.cashuHistoryPublishSuccess = Counter.builder("nostr.cashu.history.publish.success")
                .description("Published NIP-61 history successfully")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.cashuHistoryPublishFailure = Counter.builder("nostr.cashu.history.publish.failure")
                .description("Failed NIP-61 history publishes")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.cashuHistoryReceived = Counter.builder("nostr.cashu.history.received")
                .description("Received NIP-61 history")
                .tag("application", "cashu-wallet")
                .register(registry);

        // Initialize timers
        this.paymentTimer = Timer.builder("wallet.payment.duration")
                .description("Payment duration in milliseconds")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.proofImportTimer = Timer.builder("wallet.proof.import.duration")
                .description("Proof import duration in milliseconds")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.relayPublishTimer = Timer.builder("nostr.relay.publish.duration")
                .description("Relay publish duration in milliseconds")
                .tag("application", "cashu-wallet")
                .register(registry);

        // Initialize gauges
        Gauge.builder("wallet.proof.pending", pendingProofs, AtomicLong::get)
                .description("Number of pending proofs")
                .tag("application", "cashu-wallet")
                .register(registry);

        Gauge.builder("wallet.balance.sats", currentBalance, AtomicLong::get)
                .description("Current wallet balance in satoshis")
                .tag("application", "cashu-wallet")
                .register(registry);

        Gauge.builder("nostr.relay.connected", connectedRelays, AtomicLong::get)
                .description("Number of connected Nostr relays")
                .tag("application", "cashu-wallet")
                .register(registry);
    }

    /**
     * Initializes the metrics collector and starts the HTTP server.
     * <p>
     * Metrics are disabled by default. To enable metrics, set the
     * WALLET_METRICS_ENABLED system property or environment variable to "true".
     * </p>
     * This should be called once at application startup.
     *
     * @return the initialized WalletMetrics instance
     */
    public static synchronized WalletMetrics initialize() {
        // The first call decides the instance for the whole process, including the disabled no-op
        // case, so later property changes are ignored until resetForTests.
        if (INSTANCE == null) {
            INSTANCE = create();
        }
        return INSTANCE;
    }

    /**
     * Clears the singleton so tests can re-run create with different properties; a close failure
     * is swallowed so the reset always completes.
     */
    static synchronized void resetForTests() {
        if (INSTANCE != null) {
            try {
                INSTANCE.close();
            } catch (Exception ignored) {
                // Best-effort cleanup for tests
            }
            INSTANCE = null;
        }
    }

    /**
     * Returns the singleton instance, or a no-op instance if not initialized.
     *
     * @return the WalletMetrics instance
     */
    public static synchronized WalletMetrics getInstance() {
        // A fresh no-op is built on every call and not cached, so each caller gets separate meters
        // and nothing recorded there is visible later.
        if (INSTANCE == null) {
            log.warn("WalletMetrics not initialized, returning no-op instance");
            return createNoOp();
        }
        return INSTANCE;
    }

    /**
     * Loads and registers all {@link MetricsExtension} implementations discovered
     * via Java's {@link ServiceLoader} mechanism.
     * <p>
     * Extensions are sorted by priority (lower numbers = higher priority = loaded
     * first) and their metrics are registered sequentially. Any extension that throws
     * an exception during registration will be logged but will not prevent other
     * extensions from loading.
     * </p>
     *
     * @param registry the Micrometer registry to register metrics against
     */
    private static void loadMetricsExtensions(io.micrometer.core.instrument.MeterRegistry registry) {
        ServiceLoader<MetricsExtension> loader = ServiceLoader.load(MetricsExtension.class);
        List<MetricsExtension> extensions = new ArrayList<>();

        // Iterating the loader instantiates each provider; a provider that fails to load throws
        // here, outside the per-extension try block.
        for (MetricsExtension extension : loader) {
            extensions.add(extension);
            log.debug("metrics_extension_discovered name={} priority={}",
                extension.getName(), extension.getPriority());
        }

        if (extensions.isEmpty()) {
            log.debug("No MetricsExtension implementations found via ServiceLoader");
            return;
        }

        // Sort by priority (lower number = higher priority)
        extensions.sort(Comparator.comparingInt(MetricsExtension::getPriority));

        for (MetricsExtension extension : extensions) {
            try {
                log.info("metrics_extension_initializing name={} priority={}",
                    extension.getName(), extension.getPriority());
                extension.registerMetrics(registry);
                log.info("metrics_extension_initialized name={} priority={}",
                    extension.getName(), extension.getPriority());
            } catch (Exception e) {
                log.error("metrics_extension_failed name={} error={}",
                    extension.getName(), e.getMessage(), e);
            }
        }
    }

    private static WalletMetrics create() {
        // Check if metrics are enabled via system property or environment variable
        boolean enabled = Boolean.parseBoolean(
                System.getProperty("WALLET_METRICS_ENABLED",
                        System.getenv().getOrDefault("WALLET_METRICS_ENABLED", "false")));

        if (!enabled) {
            log.info("Metrics disabled (WALLET_METRICS_ENABLED=false)");
            return createNoOp();
        }

        // Get port from system property or environment variable
        int port = Integer.parseInt(
                System.getProperty("WALLET_METRICS_PORT",
                        System.getenv().getOrDefault("WALLET_METRICS_PORT", String.valueOf(DEFAULT_METRICS_PORT))));

        log.info("Initializing Micrometer metrics with Prometheus registry on port {}", port);

        PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);

        // Register JVM metrics
        new ClassLoaderMetrics().bindTo(registry);
        new JvmMemoryMetrics().bindTo(registry);
        new JvmGcMetrics().bindTo(registry);
        new JvmThreadMetrics().bindTo(registry);
        new ProcessorMetrics().bindTo(registry);

        // Load and register metrics extensions via ServiceLoader
        loadMetricsExtensions(registry);

        // Start Undertow HTTP server for Prometheus metrics endpoint
        Undertow httpServer = null;
        try {
            httpServer = Undertow.builder()
                    .addHttpListener(port, "0.0.0.0")
                    .setHandler(exchange -> {
                        // Exact path match: "/metrics/" or any suffix gets 404.
                        if (!METRICS_PATH.equals(exchange.getRequestPath())) {
                            exchange.setStatusCode(404);
                            exchange.getResponseSender().send("Not Found", StandardCharsets.UTF_8);
                            return;
                        }

                        // HEAD is also rejected with 405 since only GET passes.
                        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod().toString())) {
                            exchange.setStatusCode(405);
                            exchange.getResponseHeaders().put(Headers.ALLOW, "GET");
                            exchange.getResponseSender().send("Method Not Allowed", StandardCharsets.UTF_8);
                            return;
                        }

                        String response = registry.scrape();
                        // Version 0.0.4 is the Prometheus text exposition format that scrape()
                        // produces.
                        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain; version=0.0.4; charset=utf-8");
                        exchange.getResponseSender().send(response, StandardCharsets.UTF_8);
                    })
                    .build();

            httpServer.start();

            log.info("Prometheus metrics endpoint started at http://localhost:{}{}", port, METRICS_PATH);
        } catch (RuntimeException e) {
            log.error("Failed to start metrics HTTP server on port {}", port, e);
        }

        return new WalletMetrics(registry, httpServer, true);
    }

    /**
     * Despite the name this is a real Prometheus registry; it just never gets a server or JVM
     * binders.
     */
    private static WalletMetrics createNoOp() {
        // Create a no-op registry
        PrometheusMeterRegistry noopRegistry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
        return new WalletMetrics(noopRegistry, null, false);
    }

    public MeterRegistry getRegistry() {
        return registry;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the current metrics in Prometheus text format (for debugging).
     *
     * @return the metrics as a string
     */
    public String scrape() {
        return registry.scrape();
    }

    // =========================================================================
    // Payment Metrics
    // =========================================================================

    /**
     * Records a payment attempt.
     *
     * @param mintUrl the mint URL
     */
    public void recordPaymentAttempt(String mintUrl) {
        // The mint URL is not used as a tag, so all mints share one counter.
        paymentTotal.increment();
    }

    /**
     * Records a successful payment.
     *
     * @param mintUrl the mint URL
     */
    public void recordPaymentSuccess(String mintUrl) {
        paymentSuccess.increment();
    }

    /**
     * Records a failed payment.
     *
     * @param mintUrl the mint URL
     * @param reason  the failure reason
     */
    public void recordPaymentFailure(String mintUrl, String reason) {
        paymentFailure.increment();
    }

    /**
     * Returns the payment timer for duration tracking.
     *
     * @return the payment timer
     */
    public Timer getPaymentTimer() {
        return paymentTimer;
    }

    // =========================================================================
    // Proof Metrics
    // =========================================================================

    /**
     * Records proofs that were imported.
     *
     * @param count the number of proofs imported
     */
    public void recordProofImported(int count) {
        // Negative counts are passed straight to the counter; Micrometer counters are expected to
        // only grow.
        proofImported.increment(count);
    }

    /**
     * Records proofs that were spent.
     *
     * @param count the number of proofs spent
     */
    public void recordProofSpent(int count) {
        proofSpent.increment(count);
    }

    /**
     * Updates the pending proofs gauge.
     *
     * @param count the number of pending proofs
     */
    public void updatePendingProofs(long count) {
        pendingProofs.set(count);
    }

    /**
     * Returns the proof import timer for duration tracking.
     *
     * @return the proof import timer
     */
    public Timer getProofImportTimer() {
        return proofImportTimer;
    }

    // =========================================================================
    // Balance Metrics
    // =========================================================================

    /**
     * Updates the current balance gauge.
     *
     * @param sats the balance in satoshis
     */
    public void updateBalance(long sats) {
        // Last write wins; concurrent callers may overwrite each other.
        currentBalance.set(sats);
    }

    // =========================================================================
    // Relay Metrics
    // =========================================================================

    /**
     * Records a relay publish attempt.
     *
     * @param relayUrl the relay URL
     */
    public void recordRelayPublishAttempt(String relayUrl) {
        // The relay URL is not used as a tag, so relays share one series.
        relayPublishTotal.increment();
    }

    /**
     * Records a successful relay publish.
     *
     * @param relayUrl the relay URL
     */
    public void recordRelayPublishSuccess(String relayUrl) {
        relayPublishSuccess.increment();
    }

    /**
     * Records a failed relay publish.
     *
     * @param relayUrl the relay URL
     * @param reason   the failure reason
     */
    public void recordRelayPublishFailure(String relayUrl, String reason) {
        relayPublishFailure.increment();
    }

    /**
     * Updates the connected relays gauge.
     *
     * @param count the number of connected relays
     */
    public void updateConnectedRelays(long count) {
        connectedRelays.set(count);
    }

    /**
     * Returns the relay publish timer for duration tracking.
     *
     * @return the relay publish timer
     */
    public Timer getRelayPublishTimer() {
        return relayPublishTimer;
    }

    // =========================================================================
    // Cashu Nostr Metrics
    // =========================================================================

    public void recordSnapshotPublishSuccess() {
        cashuSnapshotPublishSuccess.increment();
    }

    public void recordSnapshotPublishFailure() {
        cashuSnapshotPublishFailure.increment();
    }

    public void recordSnapshotReceived() {
        cashuSnapshotReceived.increment();
    }

    public void recordHistoryPublishSuccess() {
        cashuHistoryPublishSuccess.increment();
    }

    public void recordHistoryPublishFailure() {
        cashuHistoryPublishFailure.increment();
    }

    public void recordHistoryReceived() {
        cashuHistoryReceived.increment();
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    /**
     * Stops the HTTP server and closes the metrics registry.
     */
    @Override
    public void close() {
        // Null for no-op instances and when the server failed to start.
        if (httpServer != null) {
            log.info("Shutting down metrics HTTP server");
            httpServer.stop();
        }
        if (registry != null) {
            // Closing the registry stops further recording for every holder of this instance,
            // including code that fetched meters via getRegistry.
            registry.close();
        }
    }
}
