/*
 * Checks that publishing keeps working when half of the relays fail, and that the health monitor
 * scores the failing relays lower. A NostrGatewayService is run over four relays whose clients
 * come from a ConfigurableRelayClientFactory: two are set to fail on every call and two never
 * fail. One event is published five times, then per-relay scores are read back from the same
 * RelayHealthMonitor instance that was handed to the gateway. Key material comes from in-memory
 * stubs, and health data is written under a JUnit temporary directory. setUp builds and starts the
 * gateway before each test, and tearDown closes it afterwards.
 */
package xyz.lanlevio.wallet.core.nostr.relay;

import java.nio.file.Path;
import java.security.KeyPair;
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
 * Checks that operations succeed via healthy relays while failing relays accrue lower scores.
 */
class PartialRelayFailureTest {

    @TempDir
    Path tempDir;

    /**
     * Kept as fields so the test method can publish through the gateway and then read the scores
     * the gateway recorded in this same monitor instance.
     */
    private NostrGatewayService gateway;
    private RelayHealthMonitor healthMonitor;
    private ConfigurableRelayClientFactory clientFactory;

    /**
     * Generates one Ed25519 key pair per call of this helper and returns an IdentityKeyService
     * whose loadOrCreate hands back that same key every time, with no loading or storage.
     */
    private IdentityKeyService identityKeyService() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("Ed25519");
        KeyPair keyPair = generator.generateKeyPair();
        IdentityKey id = new IdentityKey(keyPair.getPrivate(), keyPair.getPublic());
        return new IdentityKeyService() {
            @Override
            public synchronized IdentityKey loadOrCreate() {
                return id;
            }
        };
    }

    private WalletKeyManager walletKeyManager() {
        // Fixed one-byte arrays and the value 1. The override below ignores its identity argument
        // and returns this same instance on every call.
        WalletSigningKey signingKey = new WalletSigningKey(new byte[]{1}, new byte[]{2}, new byte[]{3}, 1);
        // The key store passed to the real WalletKeyManager constructor reports nothing stored for
        // any alias and discards every value given to store, so nothing is written to disk.
        return new WalletKeyManager(new SecureKeyStore() {
            @Override
            public Optional<byte[]> load(String alias) {
                return Optional.empty();
            }

            @Override
            public void store(String alias, byte[] value) {
                // no-op for tests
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
        // A short 50 ms duration with a second argument of 5. Neither value is inspected by the
        // test method.
        RelayReEvaluator reEvaluator = new RelayReEvaluator(Duration.ofMillis(50), 5);

        List<NostrRelayOption> relays = List.of(
            new NostrRelayOption("wss://healthy-1.example", false),
            new NostrRelayOption("wss://healthy-2.example", false),
            new NostrRelayOption("wss://failing-1.example", false),
            new NostrRelayOption("wss://failing-2.example", false)
        );

        // Failing relays always fail, healthy always succeed
        clientFactory.setFailureMode("wss://failing-1.example", FailingNostrRelayClient.FailureMode.ALWAYS);
        clientFactory.setFailureMode("wss://failing-2.example", FailingNostrRelayClient.FailureMode.ALWAYS);
        // The healthy relays are also given an explicit NEVER mode, so their behaviour does not
        // depend on any default the factory might have.
        clientFactory.setFailureMode("wss://healthy-1.example", FailingNostrRelayClient.FailureMode.NEVER);
        clientFactory.setFailureMode("wss://healthy-2.example", FailingNostrRelayClient.FailureMode.NEVER);

        // Wires the config supplier, the two key stubs, the configurable factory, a RANDOM
        // selection policy, the shared monitor, the re-evaluator and a repository file inside the
        // temp directory. The final constructor argument is false.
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

        // Started here so that every test can publish straight away.
        gateway.start();
    }

    @AfterEach
    void tearDown() {
        // The null check covers the case where setUp threw before gateway was assigned.
        if (gateway != null) {
            gateway.close();
        }
    }

    @Test
    void publishSucceedsViaHealthyRelaysAndScoresReflect() {
        // A single event object is reused for all five publishes.
        NostrEvent event = new NostrEvent("id", "pub", 1, "content", Instant.now(), List.of(), null);

        // Publish several events so scores update
        Assertions.assertDoesNotThrow(() -> {
            // Each of the five publishes must return normally, even though two of the four relays
            // fail on every call.
            for (int i = 0; i < 5; i++) {
                gateway.publish(event);
            }
        });

        // Verify health summary exists and healthy relays outrank failing ones
        Double h1 = (Double) healthMonitor.getHealthSummary().get("wss://healthy-1.example");
        // getHealthSummary returns a map whose values are cast to Double here. A relay missing
        // from the map gives null, which the assertNotNull checks below turn into a failure.
        Double h2 = (Double) healthMonitor.getHealthSummary().get("wss://healthy-2.example");
        Double f1 = (Double) healthMonitor.getHealthSummary().get("wss://failing-1.example");
        Double f2 = (Double) healthMonitor.getHealthSummary().get("wss://failing-2.example");

        Assertions.assertNotNull(h1);
        Assertions.assertNotNull(h2);
        Assertions.assertNotNull(f1);
        Assertions.assertNotNull(f2);

        // Healthy relays should have higher scores than failing ones
        Assertions.assertTrue(h1 > f1);
        // Each healthy relay is compared only with its paired failing relay, using a strict
        // greater-than. No cross-pair comparison is made.
        Assertions.assertTrue(h2 > f2);
    }
}
