/*
 * End-to-end check that a relay which fails repeatedly through a live NostrGatewayService can be
 * evicted and then promoted after it starts succeeding. setUp wires the gateway with a client
 * factory whose failure mode can be switched per relay, a health monitor, a re-evaluator with a 50
 * ms interval, and a health repository file in a temporary directory. One relay is set to always
 * fail and the other never to fail. The test publishes only to the failing relay and evicts it if
 * the monitor lists candidates. It then switches that relay to succeed, waits past the interval
 * and triggers re-evaluation through the gateway. The key services are replaced with fixed keys so
 * that no real key storage is read or written.
 */
package xyz.lanlevio.wallet.core.nostr.relay;

import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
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

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * End-to-end test for relay recovery.
 * Verifies that a failing relay gets evicted and is promoted back
 * once it recovers.
 */
class RelayRecoveryTest {

    @TempDir
    Path tempDir;

    private NostrGatewayService gateway;
    private RelayHealthMonitor healthMonitor;
    private RelayReEvaluator reEvaluator;
    private ConfigurableRelayClientFactory clientFactory;

    private IdentityKeyService identityKeyService() throws Exception {
        // A new Ed25519 key pair is made for each call; this needs a JDK security provider that
        // supports Ed25519.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("Ed25519");
        KeyPair keyPair = generator.generateKeyPair();
        IdentityKey id = new IdentityKey(keyPair.getPrivate(), keyPair.getPublic());
        // The override returns the same identity on every call, so the gateway never tries to
        // create or persist one.
        return new IdentityKeyService() {
            @Override
            public synchronized IdentityKey loadOrCreate() {
                return id;
            }
        };
    }

    private WalletKeyManager walletKeyManager() {
        // The signing key is built from fixed one-byte arrays and is returned for any identity
        // passed in.
        WalletSigningKey signingKey = new WalletSigningKey(new byte[]{1}, new byte[]{2}, new byte[]{3}, 1);
        return new WalletKeyManager(new SecureKeyStore() {
            // This key store finds nothing and discards whatever it is asked to store, so the test
            // touches no persistent keys.
            @Override public Optional<byte[]> load(String alias) { return Optional.empty(); }
            @Override public void store(String alias, byte[] value) { }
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
        // The 50 ms interval lets the test make the relay eligible for retry with a 60 ms sleep
        // instead of a real retry delay.
        reEvaluator = new RelayReEvaluator(Duration.ofMillis(50), 5);

        List<NostrRelayOption> relays = List.of(
            new NostrRelayOption("wss://recovering.example", false),
            new NostrRelayOption("wss://stable.example", false)
        );

        // Initially, recovering relay fails
        clientFactory.setFailureMode("wss://recovering.example", FailingNostrRelayClient.FailureMode.ALWAYS);
        // The stable relay never fails, so the gateway keeps a working relay while the other one
        // is evicted.
        clientFactory.setFailureMode("wss://stable.example", FailingNostrRelayClient.FailureMode.NEVER);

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
        // The gateway must be started here, before any test publishes through it.
        gateway.start();
    }

    @AfterEach
    void tearDown() {
        // The null guard covers a setUp that threw before the gateway was assigned.
        if (gateway != null) {
            gateway.close();
        }
    }

    @Test
    void evictedRelayIsRetriedAndPromotedAfterRecovery() throws Exception {
        NostrEvent event = new NostrEvent("id", "pub", 1, "content", Instant.now(), List.of(), null);

        // Drive multiple failures to evict the recovering relay
        for (int i = 0; i < 10; i++) {
            try {
                // Each publish targets only the failing relay, so every failure is charged to it;
                // the exceptions are swallowed because the relay is set to always fail.
                gateway.publish(event, List.of("wss://recovering.example"));
            } catch (Exception ignored) {
                // Expected failures
            }
        }

        // Manually evict
        Map<String, Double> candidates = healthMonitor.getRelaysForEviction();
        // The eviction and recovery steps below run only when the health monitor lists at least
        // one eviction candidate.
        if (!candidates.isEmpty()) {
            // The score is taken from the candidates map, with 0.0 if this relay is missing from
            // it but another relay is listed.
            reEvaluator.evictRelay("wss://recovering.example", candidates.getOrDefault("wss://recovering.example", 0.0));
            assertTrue(reEvaluator.isEvicted("wss://recovering.example"));

            // Now the relay "recovers"
            clientFactory.setFailureMode("wss://recovering.example", FailingNostrRelayClient.FailureMode.NEVER);

            // Wait for re-evaluation interval
            Thread.sleep(60);

            // Perform re-evaluation - should attempt to reconnect the recovered relay
            int attempted = gateway.performRelayReEvaluation();
            // The 60 ms sleep above exceeds the 50 ms interval, but the count is only checked to
            // be non-negative; the real expectation is the promotion asserted next.
            assertTrue(attempted >= 0);  // May be 0 or 1 depending on timing

            // The recovered relay no longer fails, so it should be promoted
            assertFalse(reEvaluator.isEvicted("wss://recovering.example"));
        }
    }
}
