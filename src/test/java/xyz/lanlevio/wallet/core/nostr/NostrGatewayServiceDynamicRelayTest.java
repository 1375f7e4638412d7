/*
 * Exercises adding relays to a running NostrGatewayService after start(), covering connection
 * results, publishing, trailing-slash matching, repeat calls, reload and close. Each test builds a
 * gateway over one configured relay, using a factory that appends every client it creates to a
 * list the test owns. The test can then count clients and, through byUrl, inspect what each relay
 * received. Every test calls start() before adding relays, and two tests reach the private
 * findRelayOption by reflection to check whether a runtime relay still resolves to an option.
 */
package xyz.lanlevio.wallet.core.nostr;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.wallet.core.nostr.relay.RelaySelectionPolicyType;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.security.SecureKeyStore;
import xyz.lanlevio.wallet.core.security.WalletKeyManager;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * Covers the runtime relay-add surface:
 * {@link NostrGatewayService#ensureRelayConnected(String, boolean)} and
 * {@link NostrGatewayService#ensureRelaysConnected(List)}.
 */
class NostrGatewayServiceDynamicRelayTest {

    /**
     * Relay present in the gateway configuration; the tests expect start() to create a client for
     * it, since byUrl(clients).get(CONFIGURED) is dereferenced without a null check.
     */
    private static final String CONFIGURED = "wss://configured.example";

    /**
     * Relay absent from configuration, so any client for it can only come from
     * ensureRelayConnected or ensureRelaysConnected.
     */
    private static final String DISCOVERED = "wss://nip65-discovered.example";

    @TempDir
    Path tempDir;

    @Test
    void publishesToARelayDiscoveredAfterStartup() {
        List<RecordingRelayClient> clients = new ArrayList<>();
        NostrGatewayService gateway = createGateway(List.of(new NostrRelayOption(CONFIGURED, false)), clients);
        gateway.start();

        Assertions.assertTrue(gateway.ensureRelayConnected(DISCOVERED, false),
                "a reachable relay discovered at runtime should become connectable");

        NostrEvent event = giftWrap();
        // The returned list names the relays that acknowledged, so comparing it to the target
        // proves the runtime relay was usable for publishing.
        List<String> acked = gateway.publishWithAcks(event, List.of(DISCOVERED));

        Assertions.assertEquals(List.of(DISCOVERED), acked);
        // Counting recorded events distinguishes real delivery from the gateway merely reporting
        // an ack.
        Assertions.assertEquals(1, byUrl(clients).get(DISCOVERED).published.size(),
                "the discovered relay must have received the event, not merely been listed");
    }

    @Test
    void publishesToConfiguredAndDiscoveredRelaysTogether() {
        List<RecordingRelayClient> clients = new ArrayList<>();
        NostrGatewayService gateway = createGateway(List.of(new NostrRelayOption(CONFIGURED, false)), clients);
        gateway.start();
        // The returned reachable subset is ignored here; the publish below checks both relays
        // directly.
        gateway.ensureRelaysConnected(List.of(DISCOVERED));

        List<String> acked = gateway.publishWithAcks(giftWrap(), List.of(CONFIGURED, DISCOVERED));

        Assertions.assertEquals(2, acked.size(), "both relays should ack");
        Map<String, RecordingRelayClient> byUrl = byUrl(clients);
        Assertions.assertEquals(1, byUrl.get(CONFIGURED).published.size());
        Assertions.assertEquals(1, byUrl.get(DISCOVERED).published.size());
    }

    @Test
    void refusesToReportSuccessWhenNoRequestedRelayIsConnected() {
        List<RecordingRelayClient> clients = new ArrayList<>();
        NostrGatewayService gateway = createGateway(List.of(new NostrRelayOption(CONFIGURED, false)), clients);
        gateway.start();

        // DISCOVERED was never added, so publishing only to it must throw instead of returning an
        // empty or substituted ack list.
        RelayUnavailableException thrown = Assertions.assertThrows(RelayUnavailableException.class,
                () -> gateway.publishWithAcks(giftWrap(), List.of(DISCOVERED)));

        Assertions.assertTrue(thrown.getMessage().contains(DISCOVERED),
                "the error must name the relay that could not be reached");
        // Zero events on the configured client shows the failed target was not replaced by another
        // relay.
        Assertions.assertEquals(0, byUrl(clients).get(CONFIGURED).published.size(),
                "a publish aimed at an unreachable relay must not silently fall back to the configured one");
    }

    @Test
    void reportsUnreachableRelayWithoutThrowing() {
        List<RecordingRelayClient> clients = new ArrayList<>();
        NostrGatewayService gateway = new NostrGatewayService(
                () -> new NostrGatewayConfig(List.of(new NostrRelayOption(CONFIGURED, false))),
                new IdentityKeyService(tempDir),
                new WalletKeyManager(SecureKeyStore.create(tempDir)),
                (option, ik, wsk) -> {
                    // Simulates a refused connection for the runtime relay only, while the
                    // configured relay still gets a recording client that is added to the list.
                    if (option.url().equals(DISCOVERED)) {
                        throw new IllegalStateException("connection refused");
                    }
                    RecordingRelayClient client = new RecordingRelayClient(option.url(), option.requiresAuth());
                    clients.add(client);
                    return client;
                },
                RelaySelectionPolicyType.STICKY.createPolicy());
        gateway.start();

        Assertions.assertFalse(gateway.ensureRelayConnected(DISCOVERED, false),
                "an unreachable relay must report failure rather than throw");

        // An empty result means ensureRelaysConnected drops relays whose client creation threw,
        // rather than propagating the exception.
        Assertions.assertEquals(List.of(), gateway.ensureRelaysConnected(List.of(DISCOVERED)),
                "the reachable subset must exclude a relay that could not be connected");

        // The existing relay should be unaffected by the failed add.
        Assertions.assertEquals(List.of(CONFIGURED), gateway.publishWithAcks(giftWrap(), List.of(CONFIGURED)));
    }

    @Test
    void treatsTrailingSlashAsTheSameRelay() {
        List<RecordingRelayClient> clients = new ArrayList<>();
        NostrGatewayService gateway = createGateway(List.of(new NostrRelayOption(CONFIGURED, false)), clients);
        gateway.start();
        // Records clients made by start(), one for CONFIGURED, so the later check can prove that
        // no new client was created: the size must stay 1 after connecting CONFIGURED + "/".
        int clientsAfterStart = clients.size();

        Assertions.assertTrue(gateway.ensureRelayConnected(CONFIGURED + "/", false));

        Assertions.assertEquals(clientsAfterStart, clients.size(),
                "a trailing-slash URL must not create a second client for an already-connected relay");
        // Publishing to the slashed URL must ack under the unslashed form, showing both spellings
        // map to one relay.
        Assertions.assertEquals(List.of(CONFIGURED), gateway.publishWithAcks(giftWrap(), List.of(CONFIGURED + "/")));
    }

    @Test
    void isIdempotent() {
        List<RecordingRelayClient> clients = new ArrayList<>();
        NostrGatewayService gateway = createGateway(List.of(new NostrRelayOption(CONFIGURED, false)), clients);
        gateway.start();

        Assertions.assertTrue(gateway.ensureRelayConnected(DISCOVERED, false));
        // Snapshot after the first add; the second call must return true without calling the
        // factory again.
        int afterFirst = clients.size();
        Assertions.assertTrue(gateway.ensureRelayConnected(DISCOVERED, false));

        Assertions.assertEquals(afterFirst, clients.size(),
                "connecting an already-connected relay must not reconnect it");
    }

    @Test
    void aDynamicRelayRemainsKnownForRecovery() throws Exception {
        List<RecordingRelayClient> clients = new ArrayList<>();
        NostrGatewayService gateway = createGateway(List.of(new NostrRelayOption(CONFIGURED, false)), clients);
        gateway.start();
        Assertions.assertTrue(gateway.ensureRelayConnected(DISCOVERED, false));

        // findRelayOption is private, so reflection with setAccessible is the only way to check
        // whether a URL resolves to a relay option.
        Method findRelayOption = NostrGatewayService.class.getDeclaredMethod("findRelayOption", String.class);
        findRelayOption.setAccessible(true);
        Object option = findRelayOption.invoke(gateway, DISCOVERED);

        Assertions.assertEquals(DISCOVERED, ((NostrRelayOption) option).url(),
                "a runtime-connected relay must be resolvable to an option, or it can never be recovered");
    }

    @Test
    void reloadKeepsRelaysConnectedAtRuntime() {
        List<RecordingRelayClient> clients = new ArrayList<>();
        NostrGatewayService gateway = createGateway(List.of(new NostrRelayOption(CONFIGURED, false)), clients);
        gateway.start();
        Assertions.assertTrue(gateway.ensureRelayConnected(DISCOVERED, false));

        // Reload rereads the supplier's config, which still lists only CONFIGURED, so DISCOVERED
        // surviving shows runtime relays are kept apart from config.
        gateway.reload();

        Assertions.assertTrue(gateway.getConfiguredRelayUrls().contains(DISCOVERED),
                "a relay connected at runtime must survive reload");
        Assertions.assertEquals(List.of(DISCOVERED), gateway.publishWithAcks(giftWrap(), List.of(DISCOVERED)));
    }

    @Test
    void closeForgetsRuntimeRelays() throws Exception {
        List<RecordingRelayClient> clients = new ArrayList<>();
        NostrGatewayService gateway = createGateway(List.of(new NostrRelayOption(CONFIGURED, false)), clients);
        gateway.start();
        gateway.ensureRelayConnected(DISCOVERED, false);

        gateway.close();
        // Restarting after close recreates clients from configuration alone, which is what the
        // lookup below checks.
        gateway.start();

        Method findRelayOption = NostrGatewayService.class.getDeclaredMethod("findRelayOption", String.class);
        findRelayOption.setAccessible(true);
        InvocationTargetException thrown = Assertions.assertThrows(
                InvocationTargetException.class,
                () -> findRelayOption.invoke(gateway, DISCOVERED),
                "close() must forget runtime relays; only configuration survives a restart");
        // Method.invoke wraps whatever the target throws, so the IllegalStateException for an
        // unknown URL arrives as the cause.
        Assertions.assertTrue(thrown.getCause() instanceof IllegalStateException);
        // The configured relay must still resolve after the restart, so the failure above is
        // specific to the runtime relay.
        Assertions.assertEquals(CONFIGURED, ((NostrRelayOption) findRelayOption.invoke(gateway, CONFIGURED)).url());
    }

    private NostrEvent giftWrap() {
        // A fresh random id per call keeps events distinct; the other fields are fixed literals,
        // and the final argument is passed as null.
        return new NostrEvent(
                UUID.randomUUID().toString(),
                "pub",
                1059,
                "ciphertext",
                Instant.now(),
                List.of(),
                null);
    }

    /**
     * Every gateway reads the same fixed options list through its config supplier and stores keys
     * under the per-test temporary directory.
     */
    private NostrGatewayService createGateway(List<NostrRelayOption> options, List<RecordingRelayClient> clients) {
        return new NostrGatewayService(
                () -> new NostrGatewayConfig(options),
                new IdentityKeyService(tempDir),
                new WalletKeyManager(SecureKeyStore.create(tempDir)),
                new RecordingRelayClientFactory(clients),
                RelaySelectionPolicyType.STICKY.createPolicy());
    }

    /**
     * HashMap.put replaces earlier entries, so if two clients shared a URL only the last one
     * created would be returned. The trailing-slash test guards against that case arising.
     */
    private Map<String, RecordingRelayClient> byUrl(List<RecordingRelayClient> clients) {
        Map<String, RecordingRelayClient> map = new HashMap<>();
        for (RecordingRelayClient client : clients) {
            map.put(client.url(), client);
        }
        return map;
    }

    private static class RecordingRelayClient extends InMemoryNostrRelayClient {

        /**
         * CopyOnWriteArrayList allows appends and reads from different threads without external
         * locking.
         */
        private final List<NostrEvent> published = new CopyOnWriteArrayList<>();

        private RecordingRelayClient(String url, boolean requiresAuth) {
            super(url, requiresAuth);
        }

        @Override
        public void publish(NostrEvent event) {
            // The event is recorded before delegating, so it is counted even if the in-memory
            // publish throws.
            published.add(event);
            super.publish(event);
        }
    }

    private static class RecordingRelayClientFactory implements NostrRelayClientFactory {

        /**
         * The list is shared with the test, not copied, so clients created during start() and
         * later additions are both visible to assertions.
         */
        private final List<RecordingRelayClient> clients;

        private RecordingRelayClientFactory(List<RecordingRelayClient> clients) {
            this.clients = clients;
        }

        @Override
        public NostrRelayClient create(NostrRelayOption option, IdentityKey identityKey, WalletSigningKey walletSigningKey) {
            RecordingRelayClient client = new RecordingRelayClient(option.url(), option.requiresAuth());
            clients.add(client);
            // Only options that require auth get the identity and signing keys passed to
            // enableAuth; the others are returned unchanged.
            if (option.requiresAuth()) {
                client.enableAuth(identityKey, walletSigningKey);
            }
            return client;
        }
    }
}
