/*
 * Runs the gateway against three relays whose clients always throw. It expects start to fail with
 * a "no_relays_available" message, while the health monitor still holds a score below 70 for each
 * relay. Stub identity and wallet key services return fixed keys, so start needs no real key
 * storage. The configurable factory supplies the failing clients, and relay health data is kept in
 * a file under the temporary directory.
 */
package xyz.lanlevio.wallet.core.nostr.relay;

import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.wallet.core.nostr.NostrGatewayConfig;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.NostrRelayOption;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.security.SecureKeyStore;
import xyz.lanlevio.wallet.core.security.WalletKeyManager;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * Tests behavior when all relays are unavailable.
 */
class AllRelaysDownTest {

    @TempDir
    Path tempDir;

    /**
     * Each call generates a fresh Ed25519 pair, but the returned service always hands back that
     * same key on every loadOrCreate.
     */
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
        // The store reports no saved key and discards writes. loadOrCreate is overridden to return
        // this one signingKey whatever identity is passed in.
        var signingKey = new WalletSigningKey(new byte[]{1}, new byte[]{2}, new byte[]{3}, 1);
        return new WalletKeyManager(new SecureKeyStore() {
            @Override
            public Optional<byte[]> load(String alias) {
                return Optional.empty();
            }

            @Override
            public void store(String alias, byte[] encodedKey) {
                // no-op
            }
        }) {
            @Override
            public synchronized WalletSigningKey loadOrCreate(IdentityKey ignored) {
                return signingKey;
            }
        };
    }

    @Test
    void startFailsWhenNoRelaysAreReachable() throws Exception {
        // Configure 3 failing relays from the start
        List<NostrRelayOption> relays = List.of(
                new NostrRelayOption("wss://relay1.down.example", false),
                new NostrRelayOption("wss://relay2.down.example", false),
                new NostrRelayOption("wss://relay3.down.example", false)
        );

        ConfigurableRelayClientFactory clientFactory = new ConfigurableRelayClientFactory();
        // No URL gets its own mode, so this default makes all three clients throw on connect,
        // leaving the gateway with no usable relay.
        clientFactory.setDefaultFailureMode(FailingNostrRelayClient.FailureMode.ALWAYS);

        RelayHealthMonitor healthMonitor = new RelayHealthMonitor();
        RelayReEvaluator reEvaluator = new RelayReEvaluator(Duration.ofMillis(50L), 3);
        // The health file sits in the per-test temporary directory, so no data from another run
        // can affect the scores checked below.
        var repository = new RelayHealthRepository(tempDir.resolve("relay-health-test.properties"));

        var gateway = new NostrGatewayService(
                () -> new NostrGatewayConfig(relays),
                identityKeyService(),
                walletKeyManager(),
                clientFactory,
                RelaySelectionPolicyType.RANDOM.createPolicy(),
                healthMonitor,
                reEvaluator,
                repository,
                false
        );

        // Start should throw IllegalStateException when no relays are available
        IllegalStateException ex = Assertions.assertThrows(IllegalStateException.class, gateway::start);
        // Only the message fragment is checked, so extra wording around "no_relays_available"
        // still passes.
        Assertions.assertTrue(ex.getMessage().contains("no_relays_available"));

        // Verify health monitor recorded degraded states
        Map<String, Double> summary = healthMonitor.getHealthSummary();
        // There is one entry per configured relay, so all three failures were recorded even though
        // no relay ever connected.
        Assertions.assertEquals(3, summary.size());
        // Each relay's score must stay below 70.0 after its failed connection.
        summary.forEach((url, score) -> Assertions.assertTrue(score < 70.0));
    }
}
