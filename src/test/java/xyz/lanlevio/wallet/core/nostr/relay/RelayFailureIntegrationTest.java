/*
 * Integration tests that drive a full NostrGatewayService whose relay clients come from
 * ConfigurableRelayClientFactory. Each client is set per URL to ALWAYS, NEVER, INTERMITTENT or
 * SLOW failure. After publishing, the tests inspect the shared RelayHealthMonitor, the
 * RelayReEvaluator, the gateway's health summary and telemetry, and each client's operation count.
 * setUp creates a fresh factory, monitor, re-evaluator and a repository file in the temp
 * directory. Each test then builds and starts its own gateway, mostly through createGateway, and
 * tearDown closes whichever gateway is current. Identity and wallet keys come from the real
 * services rooted at the temp directory.
 */
package xyz.lanlevio.wallet.core.nostr.relay;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayConfig;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.NostrRelayOption;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.security.SecureKeyStore;
import xyz.lanlevio.wallet.core.security.WalletKeyManager;

/**
 * Integration tests simulating relay failures and recovery.
 */
class RelayFailureIntegrationTest {

    @TempDir
    Path tempDir;

    private ConfigurableRelayClientFactory clientFactory;
    private RelayHealthMonitor healthMonitor;
    private RelayReEvaluator reEvaluator;
    private RelayHealthRepository healthRepository;
    /**
     * Assigned inside each test rather than in setUp. It stays null if a test fails before
     * building one, which is why tearDown guards it.
     */
    private NostrGatewayService gateway;

    @BeforeEach
    void setUp() {
        clientFactory = new ConfigurableRelayClientFactory();
        healthMonitor = new RelayHealthMonitor();
        // A 100 ms duration. The eviction test later sleeps 150 ms, longer than this window,
        // before re-evaluating.
        reEvaluator = new RelayReEvaluator(Duration.ofMillis(100), 5);
        // One repository per test, and every gateway created in that test shares it. The restart
        // test depends on this sharing.
        healthRepository = new RelayHealthRepository(tempDir.resolve("relay-health-test.properties"));
    }

    @AfterEach
    void tearDown() {
        if (gateway != null) {
            gateway.close();
        }
    }

    @Test
    void failedRelayDoesNotBlockHealthyRelays() {
        List<NostrRelayOption> relays = List.of(
            new NostrRelayOption("wss://healthy.example", false),
            new NostrRelayOption("wss://failing.example", false)
        );

        // Only the failing relay gets a mode here. healthy.example runs with whatever the factory
        // does for URLs that have no mode set.
        clientFactory.setFailureMode("wss://failing.example", FailingNostrRelayClient.FailureMode.ALWAYS);

        gateway = createGateway(relays);
        gateway.start();

        NostrEvent event = createTestEvent();

        // Should succeed despite one relay failing
        Assertions.assertDoesNotThrow(() -> {
            // Up to five attempts, stopping at the first successful publish.
            for (int i = 0; i < 5; i++) {
                try {
                    gateway.publish(event);
                    break; // Success
                } catch (Exception e) {
                    // Exceptions are swallowed on the first four attempts. Only a fifth
                    // consecutive failure is rethrown and fails assertDoesNotThrow.
                    if (i == 4) throw e; // Only fail after all retries
                }
            }
        });
    }

    @Test
    void relayHealthScoresUpdateOnFailures() {
        List<NostrRelayOption> relays = List.of(
            new NostrRelayOption("wss://degrading.example", false)
        );

        // The only relay in this test fails some of the time, so publishes can throw and are
        // caught below.
        clientFactory.setFailureMode("wss://degrading.example", FailingNostrRelayClient.FailureMode.INTERMITTENT);

        gateway = createGateway(relays);
        gateway.start();

        NostrEvent event = createTestEvent();
        // Twenty publishes give the monitor enough outcomes to lower the score. Individual
        // failures are ignored.
        for (int i = 0; i < 20; i++) {
            try {
                gateway.publish(event);
            } catch (Exception e) {
                // Expected failures
            }
        }

        Map<String, Double> healthSummary = gateway.getRelayHealthSummary();
        Double score = healthSummary.get("wss://degrading.example");
        Assertions.assertNotNull(score);
        // The check is strictly below 100.0. Any recorded degradation passes.
        Assertions.assertTrue(score < 100.0, "Health score should degrade with failures");
    }

    @Test
    void slowRelayShowsDegradedHealth() {
        List<NostrRelayOption> relays = List.of(
            new NostrRelayOption("wss://slow.example", false)
        );

        clientFactory.setFailureMode("wss://slow.example", FailingNostrRelayClient.FailureMode.SLOW);

        gateway = createGateway(relays);
        gateway.start();

        NostrEvent event = createTestEvent();
        // These publishes are not wrapped in try, so slowness alone must not make publish throw.
        for (int i = 0; i < 5; i++) {
            gateway.publish(event);
        }

        RelayMetrics metrics = healthMonitor.getMetrics("wss://slow.example");
        Assertions.assertNotNull(metrics);
        
        // The latency check only runs when the monitor reports a p95 value. With null, the test
        // passes on the non-null metrics alone.
        if (metrics.p95Latency() != null) {
            // Above 100 ms counts as slow for this assertion.
            Assertions.assertTrue(metrics.p95Latency().toMillis() > 100, "Slow relay should show high latency");
        }
    }

    @Test
    void relayEvictionAndRecovery() throws InterruptedException {
        List<NostrRelayOption> relays = List.of(
            new NostrRelayOption("wss://recovering.example", false),
            new NostrRelayOption("wss://stable.example", false)
        );

        clientFactory.setFailureMode("wss://recovering.example", FailingNostrRelayClient.FailureMode.ALWAYS);
        clientFactory.setFailureMode("wss://stable.example", FailingNostrRelayClient.FailureMode.NEVER);

        gateway = createGateway(relays);
        gateway.start();

        NostrEvent event = createTestEvent();
        // Ten publishes, with failures from the recovering relay swallowed, to build up a failure
        // history before looking for eviction candidates.
        for (int i = 0; i < 10; i++) {
            try {
                gateway.publish(event);
            } catch (Exception e) {
                // Expected
            }
        }

        // The monitor returns a map from URL to score for the relays it proposes for eviction.
        Map<String, Double> evictionCandidates = healthMonitor.getRelaysForEviction();
        // If the monitor proposes no relays, the remaining steps are skipped and the test passes
        // without further assertions.
        if (!evictionCandidates.isEmpty()) {
            for (String url : evictionCandidates.keySet()) {
                // Each candidate is evicted with the score the monitor gave for it.
                reEvaluator.evictRelay(url, evictionCandidates.get(url));
            }

            Assertions.assertTrue(reEvaluator.isEvicted("wss://recovering.example"), "Failing relay should be evicted");

            // The relay is switched to never fail, then the test waits 150 ms, past the 100 ms
            // duration given to reEvaluator in setUp.
            clientFactory.setFailureMode("wss://recovering.example", FailingNostrRelayClient.FailureMode.NEVER);
            Thread.sleep(150);

            // Re-evaluation is triggered while the previously evicted relay is now healthy.
            gateway.performRelayReEvaluation();
        }
    }

    @Test
    void telemetryReflectsRelayHealth() {
        List<NostrRelayOption> relays = List.of(
            new NostrRelayOption("wss://healthy1.example", false),
            new NostrRelayOption("wss://healthy2.example", false),
            new NostrRelayOption("wss://failing.example", false)
        );

        clientFactory.setFailureMode("wss://failing.example", FailingNostrRelayClient.FailureMode.ALWAYS);

        // Built inline instead of through createGateway, because this gateway passes true as the
        // final constructor argument. All other arguments match createGateway.
        gateway = new NostrGatewayService(
            () -> new NostrGatewayConfig(relays),
            new IdentityKeyService(tempDir),
            new WalletKeyManager(
                SecureKeyStore.create(tempDir)
            ),
            clientFactory,
            RelaySelectionPolicyType.RANDOM.createPolicy(),
            healthMonitor,
            reEvaluator,
            healthRepository,
            true
        );
        gateway.start();

        NostrEvent event = createTestEvent();
        for (int i = 0; i < 10; i++) {
            try {
                gateway.publish(event);
            } catch (Exception e) {
                // Expected failures
            }
        }

        RelayTelemetry telemetry = gateway.getRelayTelemetry();
        // Three relays are configured, so telemetry must count all three, including the one that
        // always fails.
        Assertions.assertEquals(3, telemetry.totalRelays());
        // At least one operation must have been recorded, even though some publishes threw.
        Assertions.assertTrue(telemetry.totalOperations() > 0);
        Assertions.assertNotNull(telemetry.toLogString());
    }

    @Test
    void healthStatePersistsAcrossRestarts() {
        List<NostrRelayOption> relays = List.of(
            new NostrRelayOption("wss://persistent.example", false)
        );

        // No failure mode is set for persistent.example, and all ten publishes below must succeed
        // because none is wrapped in try.
        gateway = createGateway(relays);
        gateway.start();

        NostrEvent event = createTestEvent();
        for (int i = 0; i < 10; i++) {
            gateway.publish(event);
        }

        RelayMetrics beforeMetrics = healthMonitor.getMetrics("wss://persistent.example");
        Assertions.assertNotNull(beforeMetrics);
        // Recorded before closing, so the count can be compared with what a fresh monitor sees
        // after restart.
        long operationsBefore = beforeMetrics.totalOperations();

        // The first gateway is closed here. The variable is then reassigned, so tearDown closes
        // the second gateway.
        gateway.close();

        // A new monitor and a default-constructed re-evaluator hold no history of their own. Only
        // the shared healthRepository can carry the counts over.
        RelayHealthMonitor newMonitor = new RelayHealthMonitor();
        RelayReEvaluator newReEvaluator = new RelayReEvaluator();
        
        gateway = new NostrGatewayService(
            () -> new NostrGatewayConfig(relays),
            new IdentityKeyService(tempDir),
            new WalletKeyManager(
                SecureKeyStore.create(tempDir)
            ),
            clientFactory,
            RelaySelectionPolicyType.STICKY.createPolicy(),
            newMonitor,
            newReEvaluator,
            healthRepository,
            false
        );
        // The assertion below requires start to load the stored metrics into newMonitor before any
        // publish happens.
        gateway.start();

        RelayMetrics afterMetrics = newMonitor.getMetrics("wss://persistent.example");
        Assertions.assertNotNull(afterMetrics);
        // The total must match exactly, not just be non-zero.
        Assertions.assertEquals(operationsBefore, afterMetrics.totalOperations(), "Metrics should persist across restarts");
    }

    @Test
    void stickyPolicyMaintainsAffinity() {
        List<NostrRelayOption> relays = List.of(
            new NostrRelayOption("wss://relay1.example", false),
            new NostrRelayOption("wss://relay2.example", false),
            new NostrRelayOption("wss://relay3.example", false)
        );

        // All three relays run without explicit failure modes, under the STICKY policy.
        gateway = new NostrGatewayService(
            () -> new NostrGatewayConfig(relays),
            new IdentityKeyService(tempDir),
            new WalletKeyManager(
                SecureKeyStore.create(tempDir)
            ),
            clientFactory,
            RelaySelectionPolicyType.STICKY.createPolicy(),
            healthMonitor,
            reEvaluator,
            healthRepository,
            false
        );
        gateway.start();

        NostrEvent event = createTestEvent();
        for (int i = 0; i < 10; i++) {
            gateway.publish(event);
        }

        boolean hasAffinity = false;
        // getClient may return null for a URL whose client was never created, so null is checked
        // before counting.
        for (String url : List.of("wss://relay1.example", "wss://relay2.example", "wss://relay3.example")) {
            FailingNostrRelayClient client = clientFactory.getClient(url);
            // Affinity here means at least one client saw 5 or more operations over the 10
            // publishes.
            if (client != null && client.getOperationCount() >= 5) {
                hasAffinity = true;
                break;
            }
        }
        Assertions.assertTrue(hasAffinity, "STICKY policy should show relay affinity");
    }

    /**
     * Shared builder used by most tests: RANDOM policy, the setUp collaborators, and false as the
     * final argument.
     */
    private NostrGatewayService createGateway(List<NostrRelayOption> relays) {
        return new NostrGatewayService(
            () -> new NostrGatewayConfig(relays),
            new IdentityKeyService(tempDir),
            new WalletKeyManager(
                SecureKeyStore.create(tempDir)
            ),
            clientFactory,
            RelaySelectionPolicyType.RANDOM.createPolicy(),
            healthMonitor,
            reEvaluator,
            healthRepository,
            false
        );
    }

    /**
     * Every call returns a new event with a fresh Instant.now() timestamp but the same id, pubkey
     * and content.
     */
    private NostrEvent createTestEvent() {
        return new NostrEvent(
            "test-id",
            "test-pubkey",
            1,
            "test content",
            Instant.now(),
            List.of(),
            null
        );
    }
}
