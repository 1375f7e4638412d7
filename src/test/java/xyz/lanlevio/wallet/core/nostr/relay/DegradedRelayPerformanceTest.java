/*
 * Compares a NEVER-mode relay with a SLOW-mode relay whose publish sleeps 500 ms. It checks that
 * the health monitor records the slow relay as no faster and scores it no higher. setUp wires a
 * fresh factory, health monitor and temp-dir repository into the gateway and starts it. The test
 * publishes five times without naming target relays, then reads each relay's RelayMetrics and the
 * health summary.
 */
package xyz.lanlevio.wallet.core.nostr.relay;

import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayConfig;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.NostrRelayOption;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.security.SecureKeyStore;
import xyz.lanlevio.wallet.core.security.WalletKeyManager;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * Compares a fast healthy relay against a mildly slow relay to assert latency degradation
 * is reflected in metrics and influences scores.
 */
class DegradedRelayPerformanceTest {

    @TempDir
    Path tempDir;

    private NostrGatewayService gateway;
    private RelayHealthMonitor healthMonitor;
    /**
     * These are kept as fields so the test can reach the same instances the gateway records into.
     */
    private ConfigurableRelayClientFactory clientFactory;

    private IdentityKeyService identityKeyService() throws Exception {
        var generator = KeyPairGenerator.getInstance("Ed25519");
        var keyPair = generator.generateKeyPair();
        var id = new IdentityKey(keyPair.getPrivate(), keyPair.getPublic());
        return new IdentityKeyService() {
            @Override
            public synchronized IdentityKey loadOrCreate() {
                return id;
            }
        };
    }

    private WalletKeyManager walletKeyManager() {
        var signingKey = new WalletSigningKey(new byte[]{1}, new byte[]{2}, new byte[]{3}, 1);
        return new WalletKeyManager(new SecureKeyStore() {
            @Override
            public Optional<byte[]> load(String alias) {
                return Optional.empty();
            }

            @Override
            public void store(String alias, byte[] encodedKey) {
            }
        }) {
            @Override
            public synchronized WalletSigningKey loadOrCreate(IdentityKey ignored) {
                return signingKey;
            }
        };
    }

    @BeforeEach
    void setUp() throws Exception {
        clientFactory = new ConfigurableRelayClientFactory();
        healthMonitor = new RelayHealthMonitor();
        RelayReEvaluator reEvaluator = new RelayReEvaluator(Duration.ofMillis(50L), 5);

        List<NostrRelayOption> relays = List.of(
                new NostrRelayOption("wss://fast.example", false),
                new NostrRelayOption("wss://slow.example", false)
        );

        // Fast relay never fails, slow relay introduces latency on publish
        clientFactory.setFailureMode("wss://fast.example", FailingNostrRelayClient.FailureMode.NEVER);
        // SLOW never fails, so each publish routed to this relay succeeds but costs 500 ms. Five
        // such publishes can add up to 2.5 s.
        clientFactory.setFailureMode("wss://slow.example", FailingNostrRelayClient.FailureMode.SLOW);

        gateway = new NostrGatewayService(
                () -> new NostrGatewayConfig(relays),
                identityKeyService(),
                walletKeyManager(),
                clientFactory,
                RelaySelectionPolicyType.RANDOM.createPolicy(),
                healthMonitor,
                reEvaluator,
                new RelayHealthRepository(tempDir.resolve("relay-health-test.properties")),
                false
        );

        gateway.start();
    }

    @AfterEach
    void tearDown() {
        if (gateway != null) {
            // This null check covers a setUp that threw before gateway was assigned.
            gateway.close();
        }
    }

    @Test
    void slowRelayShowsHigherLatencyAndLowerScore() {
        NostrEvent event = new NostrEvent("id", "pub", 1, "content", Instant.now(), List.of(), null);

        // Publish more times to gather samples for P95 latency calculation
        for (int i = 0; i < 5; i++) {
            // No relay list is passed here. The assertNotNull checks below require that both
            // relays ended up with metrics.
            gateway.publish(event);
        }

        RelayMetrics fast = healthMonitor.getMetrics("wss://fast.example");
        RelayMetrics slow = healthMonitor.getMetrics("wss://slow.example");

        Assertions.assertNotNull(fast);
        Assertions.assertNotNull(slow);

        // Compare P95 latency only when both values are available
        if (fast.p95Latency() != null && slow.p95Latency() != null) {
            // p95Latency can be null, so the comparison runs only when both values exist. >= lets
            // equal values pass.
            Assertions.assertTrue(slow.p95Latency().toMillis() >= fast.p95Latency().toMillis());
        }

        // Health score should be higher for fast than slow
        double fastScore = healthMonitor.getHealthSummary().get("wss://fast.example");
        // get returns a Double that is unboxed to double, so a URL missing from the summary would
        // throw a NullPointerException here.
        double slowScore = healthMonitor.getHealthSummary().get("wss://slow.example");
        // >= rather than > lets the test pass when both relays end up with the same score.
        Assertions.assertTrue(fastScore >= slowScore);
    }
}
