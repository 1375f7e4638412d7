/*
 * Publishes gift-wrap events through a GatewayDmAdapter and checks which relay URLs received them
 * and were acknowledged. Each test builds a NostrGatewayService from one configured relay, a
 * STICKY selection policy and a factory that records every client it creates. byUrl then groups
 * those clients by URL, so a missing key means no client was ever created for that relay. The last
 * two tests reach the same paths through DmServiceNip44 and DmSendRequest. There, the relay list
 * passed in the request must end up as the target relays.
 */
package xyz.lanlevio.wallet.core.nostr.dm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.wallet.core.nostr.InMemoryNostrRelayClient;
import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayConfig;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.NostrRelayClient;
import xyz.lanlevio.wallet.core.nostr.NostrRelayClientFactory;
import xyz.lanlevio.wallet.core.nostr.NostrRelayOption;
import xyz.lanlevio.wallet.core.nostr.relay.RelaySelectionPolicyType;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.security.SecureKeyStore;
import xyz.lanlevio.wallet.core.security.WalletKeyManager;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

class GatewayDmAdapterRelayTargetingTest {

    /**
     * The .example domain is reserved and never resolves, so these URLs only name entries in the
     * recording factory.
     */
    private static final String CONFIGURED = "wss://gateway-configured.example";
    private static final String RECIPIENT_NIP65 = "wss://recipient-nip65.example";

    /**
     * JUnit injects a fresh directory per test, and every key service below is rooted in it, so no
     * test sees another test's keys.
     */
    @TempDir
    Path tempDir;

    @Test
    void publishesToTheRecipientsNip65RelayAndTheConfiguredOne() {
        // Arrange — a recipient whose NIP-65 relay list does not overlap ours.
        List<RecordingRelayClient> clients = new ArrayList<>();
        // The configured set holds only CONFIGURED, so any client created for RECIPIENT_NIP65 can
        // only come from the explicit target list.
        GatewayDmAdapter adapter = new GatewayDmAdapter(gateway(clients));

        // Act
        List<String> acked = adapter.publishWithAcks(giftWrap(), List.of(RECIPIENT_NIP65));

        // Assert — delivered where the recipient actually listens, not just where we listen.
        Map<String, RecordingRelayClient> byUrl = byUrl(clients);
        // A null from byUrl here would mean no client was ever created for the recipient's relay,
        // and the test would fail with a NullPointerException.
        assertEquals(1, byUrl.get(RECIPIENT_NIP65).published.size(),
                "the recipient's own relay must receive the gift wrap");
        assertEquals(1, byUrl.get(CONFIGURED).published.size(),
                "the configured relay is a floor, not something the NIP-65 list replaces");
        // containsAll rather than equals, because only membership is asserted and not the order of
        // acknowledgements.
        assertTrue(acked.containsAll(List.of(CONFIGURED, RECIPIENT_NIP65)));
    }

    @Test
    void fallsBackToConfiguredRelaysWhenNoTargetsGiven() {
        // Arrange
        List<RecordingRelayClient> clients = new ArrayList<>();
        GatewayDmAdapter adapter = new GatewayDmAdapter(gateway(clients));

        // Act — no targets given.
        List<String> acked = adapter.publishWithAcks(giftWrap(), List.of());

        // Assert
        assertEquals(List.of(CONFIGURED), acked);
        // With an empty target list the configured relay alone is used, and it is published to
        // exactly once.
        assertEquals(1, byUrl(clients).get(CONFIGURED).published.size());
    }

    @Test
    void stillDeliversViaConfiguredRelaysWhenTheNip65RelayIsUnreachable() {
        // Arrange — the recipient's relay refuses connections.
        List<RecordingRelayClient> clients = new ArrayList<>();
        // The gateway is built inline because its factory must fail for one URL; the helper's
        // factory always succeeds.
        NostrGatewayService gateway = new NostrGatewayService(
                () -> new NostrGatewayConfig(List.of(new NostrRelayOption(CONFIGURED, false))),
                new IdentityKeyService(tempDir),
                new WalletKeyManager(SecureKeyStore.create(tempDir)),
                (option, ik, wsk) -> {
                    // The factory throws instead of returning a client, so the recipient relay
                    // never appears in clients or in byUrl.
                    if (option.url().equals(RECIPIENT_NIP65)) {
                        throw new IllegalStateException("connection refused");
                    }
                    // Only relays whose creation succeeds are recorded.
                    RecordingRelayClient client = new RecordingRelayClient(option.url(), option.requiresAuth());
                    clients.add(client);
                    return client;
                },
                RelaySelectionPolicyType.STICKY.createPolicy());
        GatewayDmAdapter adapter = new GatewayDmAdapter(gateway);

        // Act — a broken target must degrade to the configured set, not fail the send.
        List<String> acked = adapter.publishWithAcks(giftWrap(), List.of(RECIPIENT_NIP65));

        // Assert
        assertEquals(List.of(CONFIGURED), acked,
                "an unreachable recipient relay must degrade to the configured set, not fail the send");
        // Exactly one publish, so the fallback path did not send to the configured relay twice.
        assertEquals(1, byUrl(clients).get(CONFIGURED).published.size());
    }

    @Test
    void dmSendRequestRelaysReachTheRelay() {
        // Arrange — the sticky default set is {configured} and the recipient's NIP-65 relay is
        // not in it.
        List<RecordingRelayClient> clients = new ArrayList<>();
        // Encryption is replaced by identity functions so that the send path runs without real key
        // agreement, and the published content equals the plaintext.
        DmServiceNip44 dmService = new DmServiceNip44(
                new IdentityKeyService(tempDir),
                new WalletKeyManager(SecureKeyStore.create(tempDir)),
                new GatewayDmAdapter(gateway(clients)),
                new DmCrypto44() {
                    public String encrypt(String senderPrivHex, String recipientPubHex, String plaintext) {
                        return plaintext;
                    }

                    public String decrypt(String selfPrivHex, String otherPubHex, String payload) {
                        return payload;
                    }
                });
        // The fifth argument carries the relay targets; the recipient key is 64 hex characters,
        // the length of a Nostr public key.
        DmSendRequest request = new DmSendRequest(
                "b".repeat(64), "payload", Instant.now(), List.of(), List.of(RECIPIENT_NIP65));

        // Act
        DmSendResult result = dmService.send(request);

        // Assert
        assertEquals(1, byUrl(clients).get(RECIPIENT_NIP65).published.size(),
                "a DmSendRequest carrying relay targets must publish to them");
        // The acknowledgement of the target relay must reach the DmSendResult, not just the
        // publish itself.
        assertTrue(result.relaysAcked().contains(RECIPIENT_NIP65));
    }

    /**
     * The four-argument constructor must leave relayUrls empty; an empty list is what makes the
     * adapter fall back to the configured relays.
     */
    @Test
    void legacyConstructorKeepsConfiguredRelayBehaviour() {
        // Arrange / Act — the constructor without relay targets leaves them empty.
        DmSendRequest legacy = new DmSendRequest("b".repeat(64), "payload", Instant.now(), List.of());

        // Assert
        assertEquals(List.of(), legacy.relayUrls());
    }

    /**
     * One configured relay with requiresAuth false, and a STICKY policy; every test that uses this
     * helper shares this setup.
     */
    private NostrGatewayService gateway(List<RecordingRelayClient> clients) {
        return new NostrGatewayService(
                () -> new NostrGatewayConfig(List.of(new NostrRelayOption(CONFIGURED, false))),
                new IdentityKeyService(tempDir),
                new WalletKeyManager(SecureKeyStore.create(tempDir)),
                new RecordingRelayClientFactory(clients),
                RelaySelectionPolicyType.STICKY.createPolicy());
    }

    /**
     * Kind 1059 is a gift wrap; the random UUID gives each event its own id.
     */
    private NostrEvent giftWrap() {
        return new NostrEvent(UUID.randomUUID().toString(), "pub", 1059, "ciphertext", Instant.now(), List.of(), null);
    }

    /**
     * HashMap.put keeps only the last client created for a URL, so a URL with several clients
     * shows only the latest one's publishes.
     */
    private Map<String, RecordingRelayClient> byUrl(List<RecordingRelayClient> clients) {
        Map<String, RecordingRelayClient> map = new HashMap<>();
        for (RecordingRelayClient client : clients) {
            map.put(client.url(), client);
        }
        return map;
    }

    /** Records every publish so a test can assert on where an event went. */
    private static class RecordingRelayClient extends InMemoryNostrRelayClient {
        /**
         * CopyOnWriteArrayList tolerates being added to from several threads while a test reads
         * it.
         */
        private final List<NostrEvent> published = new CopyOnWriteArrayList<>();

        private RecordingRelayClient(String url, boolean requiresAuth) {
            super(url, requiresAuth);
        }

        @Override
        public void publish(NostrEvent event) {
            // The event is recorded before delegating, and the in-memory parent still handles it
            // as usual.
            published.add(event);
            super.publish(event);
        }
    }

    private static class RecordingRelayClientFactory implements NostrRelayClientFactory {

        private final List<RecordingRelayClient> clients;

        /**
         * The caller's list is kept by reference, so clients created later show up in that list.
         */
        private RecordingRelayClientFactory(List<RecordingRelayClient> clients) {
            this.clients = clients;
        }

        @Override
        public NostrRelayClient create(NostrRelayOption option, IdentityKey identityKey,
                                       WalletSigningKey walletSigningKey) {
            // Each create call makes a new client and records it, with no reuse by URL.
            RecordingRelayClient client = new RecordingRelayClient(option.url(), option.requiresAuth());
            clients.add(client);
            return client;
        }
    }
}
