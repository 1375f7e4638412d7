/*
 * Round-trips a wallet snapshot and a wallet history through CashuNipPublisher and CashuNipReader
 * over a real NostrGatewayService with one fake relay. The relay signs each published event with
 * the test's key and keeps it in stored. On subscribe it replays all of stored to the listener
 * before returning, so every reader call has delivered its events by the time close runs. Each
 * test checks the stored event's kind, that the reader returns an object equal to the one sent,
 * and that the mapper alone decodes the stored event.
 */
package xyz.lanlevio.wallet.core.nostr.cashu.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import nostr.crypto.schnorr.Schnorr;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayConfig;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.NostrRelayClient;
import xyz.lanlevio.wallet.core.nostr.NostrRelayOption;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;
import xyz.lanlevio.wallet.core.nostr.adapter.NostrEventAdapter;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletHistory;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletHistoryEntry;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletHistoryType;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletSnapshot;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletSnapshotEntry;
import xyz.lanlevio.wallet.core.nostr.cashu.mapper.HistoryMapper;
import xyz.lanlevio.wallet.core.nostr.cashu.mapper.SnapshotMapper;
import xyz.lanlevio.wallet.core.nostr.relay.RelayHealthMonitor;
import xyz.lanlevio.wallet.core.nostr.relay.RelayHealthRepository;
import xyz.lanlevio.wallet.core.nostr.relay.RelayReEvaluator;
import xyz.lanlevio.wallet.core.nostr.relay.RelaySelectionPolicyType;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.security.SecureKeyStore;
import xyz.lanlevio.wallet.core.security.WalletKeyManager;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * Publishes through CashuNipPublisher and reads back through CashuNipReader over a gateway whose
 * one relay signs on publish (as the real client does) and serves what it stored.
 */
class CashuNipRoundTripTest {

    private static final HexFormat HEX = HexFormat.of();

    @TempDir
    Path home;

    /**
     * The key that the fake relay signs with; author, its public key, is used as the author of
     * every sent object.
     */
    private final byte[] secret = Schnorr.generatePrivateKey();
    private final String author = HEX.formatHex(Schnorr.genPubKey(secret));
    /**
     * A copy-on-write list, so subscribe can iterate it while publish adds to it.
     */
    private final List<NostrEvent> stored = new CopyOnWriteArrayList<>();

    @Test
    void snapshotRoundTrips() throws Exception {
        // JUnit creates a new instance per test by default, so stored starts empty in each test.
        NostrGatewayService gateway = gateway();
        WalletSnapshot sent = new WalletSnapshot(author, "main", "1", Instant.ofEpochSecond(1_700_000_000),
                List.of(new WalletSnapshotEntry("sat", 100), new WalletSnapshotEntry("usd", 0)));

        // One snapshot publish must leave exactly one event in stored.
        new CashuNipPublisher(gateway).publishSnapshot(sent);
        List<WalletSnapshot> received = new CopyOnWriteArrayList<>();
        // Closed right away, since the fake relay has already delivered everything inside
        // subscribe.
        new CashuNipReader(gateway).openSnapshotSubscription("snap", author, "main", received::add).close();

        assertThat(stored).singleElement().satisfies(ev -> {
            assertThat(ev.kind()).isEqualTo(17375);
            // The snapshot name main is carried in a d tag.
            assertThat(ev.tags()).contains(List.of("d", "main"));
        });
        // The reader must return an object equal to the one sent, including the zero-balance usd
        // entry.
        assertThat(received).containsExactly(sent);
        // The reader also has a lenient fallback decode; the mapper alone must read the event too.
        assertThat(SnapshotMapper.fromEvent(NostrEventAdapter.toNostrJavaEvent(stored.get(0)))).isEqualTo(sent);
    }

    @Test
    void historyRoundTrips() throws Exception {
        NostrGatewayService gateway = gateway();
        // The two entries differ in type and amount, and each leaves a different optional field
        // null.
        WalletHistory sent = new WalletHistory(author, "h1", "1", List.of(
                new WalletHistoryEntry(Instant.ofEpochSecond(1_700_000_000), WalletHistoryType.SWAP_OUT, "sat", 21,
                        null, "http://127.0.0.1:3338"),
                new WalletHistoryEntry(Instant.ofEpochSecond(1_700_000_060), WalletHistoryType.RECEIVE, "sat", 5,
                        "tip", null)));

        new CashuNipPublisher(gateway).publishHistory(sent);
        List<WalletHistory> received = new CopyOnWriteArrayList<>();
        new CashuNipReader(gateway).openHistorySubscription("hist", author, "h1", null, null, received::add).close();

        // A history with two entries is still published as a single kind 7376 event.
        assertThat(stored).singleElement().satisfies(ev -> assertThat(ev.kind()).isEqualTo(7376));
        assertThat(received).containsExactly(sent);
        assertThat(HistoryMapper.fromEvent(NostrEventAdapter.toNostrJavaEvent(stored.get(0)))).isEqualTo(sent);
    }

    private NostrGatewayService gateway() {
        // The relay factory ignores the keys it receives and returns a SigningStoreRelay for the
        // option's URL, so nothing goes over the network; keys and relay health are kept under the
        // temporary home.
        return new NostrGatewayService(
                () -> new NostrGatewayConfig(List.of(new NostrRelayOption("wss://relay.test", false))),
                new IdentityKeyService(home),
                new WalletKeyManager(SecureKeyStore.create(home)),
                (option, identityKey, signingKey) -> new SigningStoreRelay(option.url()),
                RelaySelectionPolicyType.STICKY.createPolicy(),
                new RelayHealthMonitor(), new RelayReEvaluator(),
                new RelayHealthRepository(home.resolve("relay-health.properties")), false);
    }

    /** Signs each published event with the author key, stores it, and replays stored events on subscribe. */
    private final class SigningStoreRelay implements NostrRelayClient {
        private final String url;

        SigningStoreRelay(String url) {
            this.url = url;
        }

        @Override
        public void publish(NostrEvent event) {
            // The id is computed here from pubkey, kind, content, tags and creation time, so any
            // id the gateway passed in is replaced.
            String id = NostrEvent.generateDeterministicId(event.pubkey(), event.kind(), event.content(),
                    event.tags(), event.createdAt());
            // Signs with the test key rather than a key from the gateway, which is what lets the
            // stored signature match author.
            String sig = HEX.formatHex(Schnorr.sign(HEX.parseHex(id), secret, new byte[32]));
            stored.add(new NostrEvent(id, event.pubkey(), event.kind(), event.content(), event.createdAt(),
                    event.tags(), sig));
        }

        @Override
        public AutoCloseable subscribe(NostrSubscription subscription, Consumer<NostrEvent> listener) {
            // Replays every stored event and ignores the subscription's filters; each test stores
            // one event, so no filtering is needed.
            stored.forEach(listener);
            // There is nothing to cancel, so the returned handle does nothing on close.
            return () -> { };
        }

        @Override
        public String url() {
            return url;
        }

        @Override
        public void connect() {
        }

        @Override
        public void enableAuth(IdentityKey identityKey, WalletSigningKey walletSigningKey) {
        }

        /**
         * Auth is not used by this relay: enableAuth does nothing and this always reports false.
         */
        @Override
        public boolean isAuthEnabled() {
            return false;
        }

        @Override
        public void close() {
        }
    }
}
