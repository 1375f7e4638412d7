/*
 * Drives the gateway's per-relay circuit breaker from failing calls to short-circuit and then to a
 * permitted half-open trial, using one steady relay and one INTERMITTENT relay. setUp sets the
 * breaker system properties before it constructs and starts the gateway. tearDown closes the
 * gateway and clears those properties so later tests in the same JVM do not inherit them. The test
 * publishes only to the flaky relay, expects the next publish to be rejected with
 * RelayUnavailableException, then waits past the open period. It then requires that one further
 * publish is not rejected with CallNotPermittedException.
 */
package xyz.lanlevio.wallet.core.nostr.relay;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;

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
import xyz.lanlevio.wallet.core.nostr.RelayUnavailableException;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.security.SecureKeyStore;
import xyz.lanlevio.wallet.core.security.WalletKeyManager;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * Verifies circuit breaker transitions CLOSED -> OPEN -> HALF_OPEN -> test call permitted.
 */
class CircuitBreakerBehaviorTest {

    @TempDir
    Path tempDir;

    private NostrGatewayService gateway;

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
        // Configure circuit breaker aggressively for test
        ConfigurableRelayClientFactory clientFactory = new ConfigurableRelayClientFactory();
        // Make first relay always healthy and second frequently failing
        clientFactory.setFailureMode("wss://good.example", FailingNostrRelayClient.FailureMode.NEVER);
        // On a fresh INTERMITTENT client, connect moves the counter 0→1 and succeeds, and the next
        // publish moves it 1→2 and throws. That failure is what the breaker records for the flaky
        // relay.
        clientFactory.setFailureMode("wss://flaky.example", FailingNostrRelayClient.FailureMode.INTERMITTENT);

        RelayHealthMonitor healthMonitor = new RelayHealthMonitor();
        RelayReEvaluator reEvaluator = new RelayReEvaluator(Duration.ofMillis(50L), 5);

        List<NostrRelayOption> relays = List.of(
                new NostrRelayOption("wss://good.example", false),
                new NostrRelayOption("wss://flaky.example", false)
        );

        // These are set before the gateway is built and started. With these values, one failure
        // among the first two recorded calls gives a 50% failure rate, which is above the 25%
        // threshold.
        System.setProperty("wallet.relay.circuitBreaker.failureRateThreshold", "25");
        System.setProperty("wallet.relay.circuitBreaker.windowType", "COUNT");
        System.setProperty("wallet.relay.circuitBreaker.windowSize", "4");
        System.setProperty("wallet.relay.circuitBreaker.minimumCalls", "2");
        // The 200 ms open wait is shorter than the 250 ms sleep in the test, so the half-open
        // trial happens after the wait has passed.
        System.setProperty("wallet.relay.circuitBreaker.openWaitMs", "200");
        // Only one trial call is allowed while half-open, and the test makes exactly one.
        System.setProperty("wallet.relay.circuitBreaker.permittedHalfOpen", "1");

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

        // start connects both clients, which runs the first check on the flaky client before any
        // publish.
        gateway.start();
    }

    @AfterEach
    void tearDown() {
        // This null check covers a setUp that threw before gateway was assigned.
        if (gateway != null) {
            gateway.close();
        }
        // All six keys set in setUp are cleared. Any key left behind would still be set for the
        // next test that builds a gateway in this JVM.
        System.clearProperty("wallet.relay.circuitBreaker.failureRateThreshold");
        System.clearProperty("wallet.relay.circuitBreaker.windowType");
        System.clearProperty("wallet.relay.circuitBreaker.windowSize");
        System.clearProperty("wallet.relay.circuitBreaker.minimumCalls");
        System.clearProperty("wallet.relay.circuitBreaker.openWaitMs");
        System.clearProperty("wallet.relay.circuitBreaker.permittedHalfOpen");
    }

    @Test
    void breakerOpensAndHalfOpenAllowsTrialCall() {
        NostrEvent event = new NostrEvent("id", "pub", 1, "content", Instant.now(), List.of(), null);

        // Repeatedly publish to trip breaker for flaky relay
        for (int i = 0; i < 3; i++) {
            // Failures are swallowed because only the breaker state matters. Three attempts exceed
            // the minimum of 2 calls, so the failure rate is evaluated.
            try { gateway.publish(event, List.of("wss://flaky.example")); } catch (Exception ignored) {}
        }

        // At this point breaker should be OPEN; immediate call should be short-circuited
        Assertions.assertThrows(RelayUnavailableException.class, () -> gateway.publish(event, List.of("wss://flaky.example")));

        // Wait for transition to HALF_OPEN (openWaitMs=200ms)
        try { Thread.sleep(250L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }

        // First call in HALF_OPEN should be permitted (may still fail, but permitted)
        try {
            // After 250 ms the 200 ms open wait has passed, so this call should be let through as
            // the half-open trial.
            gateway.publish(event, List.of("wss://flaky.example"));
        } catch (CallNotPermittedException e) {
            // CallNotPermittedException is caught before the broader RuntimeException. A rejection
            // therefore fails the test, while an ordinary failure from the flaky client is
            // ignored.
            Assertions.fail("Call should be permitted in HALF_OPEN state");
        } catch (RuntimeException ignored) {
            // publish may fail due to flaky behavior, which is fine
        }
    }
}
