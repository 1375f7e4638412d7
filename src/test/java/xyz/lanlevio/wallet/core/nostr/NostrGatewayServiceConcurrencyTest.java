/*
 * Stresses NostrGatewayService by publishing in a tight loop on one thread while a second thread
 * reloads it 200 times and then closes it. The key services are replaced by subclasses that return
 * fixed keys. The config supplier reads an AtomicReference that the lifecycle thread swaps before
 * each reload, so reloads alternate between two relay sets. The threads coordinate through a
 * running flag, a latch of two and a first-failure slot. The test passes only if both threads
 * finish within ten seconds and neither threw.
 */
package xyz.lanlevio.wallet.core.nostr;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import xyz.lanlevio.wallet.core.nostr.relay.RelaySelectionPolicy;
import xyz.lanlevio.wallet.core.nostr.relay.RelaySelectionPolicyType;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.security.SecureKeyStore;
import xyz.lanlevio.wallet.core.security.WalletKeyManager;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

class NostrGatewayServiceConcurrencyTest {

    @Test
    void publishRemainsSafeDuringReloadAndClose() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("Ed25519");
        KeyPair keyPair = generator.generateKeyPair();
        IdentityKey identityKey = new IdentityKey(keyPair.getPrivate(), keyPair.getPublic());
        // The one-byte arrays and the trailing 1 give the overridden loadOrCreate a fixed object
        // to return; the test itself never reads them.
        WalletSigningKey walletSigningKey = new WalletSigningKey(new byte[]{1}, new byte[]{2}, new byte[]{3}, 1);

        // Overriding loadOrCreate returns the pre-generated Ed25519 identity, so no identity key
        // is created or persisted during the run.
        IdentityKeyService identityKeyService = new IdentityKeyService() {
            @Override
            public synchronized IdentityKey loadOrCreate() {
                return identityKey;
            }
        };

        // The store reports every alias as absent and drops every write, and loadOrCreate is
        // overridden on top of that, so wallet key material never reaches disk.
        WalletKeyManager walletKeyManager = new WalletKeyManager(new SecureKeyStore() {
            @Override
            public Optional<byte[]> load(String alias) {
                return Optional.empty();
            }

            @Override
            public void store(String alias, byte[] material) {
                // no-op for tests
            }
        }) {
            @Override
            public synchronized WalletSigningKey loadOrCreate(IdentityKey identity) {
                return walletSigningKey;
            }
        };

        // Create two different config sets to test reload with relay switches
        List<NostrRelayOption> relaysA = List.of(
                new NostrRelayOption("ws://relay-a.example", false),
                new NostrRelayOption("ws://relay-b.example", true)
        );
        List<NostrRelayOption> relaysB = List.of(
                new NostrRelayOption("ws://relay-c.example", false)
        );
        // Config that switches between A and B on reload
        AtomicReference<NostrGatewayConfig> configRef = new AtomicReference<>(new NostrGatewayConfig(relaysA));

        RelaySelectionPolicy policy = RelaySelectionPolicyType.STICKY.createPolicy();

        // Passing configRef::get instead of a config value lets each reload pick up whatever the
        // lifecycle thread last set. The factory builds plain in-memory clients from each option's
        // URL and auth flag.
        NostrGatewayService service = new NostrGatewayService(
                configRef::get,
                identityKeyService,
                walletKeyManager,
                (option, identity, signing) -> new InMemoryNostrRelayClient(option.url(), option.requiresAuth()),
                policy
        );

        service.start();

        AtomicBoolean running = new AtomicBoolean(true);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(2);

        // The event is built once, outside the loop. The loop calls publish until running is
        // cleared, which happens only after close. So publish is also called on a closed service
        // and must not throw there either.
        Thread publisher = new Thread(() -> {
            try {
                NostrEvent event = new NostrEvent("id", "pub", 1, "content", Instant.now(), List.of(), null);
                while (running.get()) {
                    service.publish(event);
                }
            } catch (Throwable t) {
                // compareAndSet keeps only the first throwable, so a later failure on either
                // thread cannot overwrite the original cause.
                failure.compareAndSet(null, t);
            } finally {
                done.countDown();
            }
        });

        Thread lifecycle = new Thread(() -> {
            try {
                // Even i selects relaysA and odd i selects relaysB, so reloads go A, B, A, B and
                // the last one (i = 199) loads relaysB. The first reload repeats the initial set
                // A.
                for (int i = 0; i < 200; i++) {
                    // Switch between relay sets to simulate real relay switches
                    configRef.set(i % 2 == 0 ? new NostrGatewayConfig(relaysA) : new NostrGatewayConfig(relaysB));
                    service.reload();
                }
                service.close();
            } catch (Throwable t) {
                failure.compareAndSet(null, t);
            } finally {
                // Clearing running in finally stops the publisher even when reload or close
                // throws. Without it, a lifecycle failure would leave the publisher looping until
                // the latch times out.
                running.set(false);
                done.countDown();
            }
        });

        publisher.start();
        lifecycle.start();

        // Each thread counts the latch down in its finally block, so the count reaches zero once
        // both threads have exited by any path.
        Assertions.assertTrue(done.await(10, TimeUnit.SECONDS), "Threads did not complete in time");
        publisher.join();
        lifecycle.join();

        Assertions.assertNull(failure.get(), () -> "Unexpected exception: " + failure.get());
    }
}
