/*
 * Runs the NIP-60 wallet, history and float services against a RelayStandIn and a
 * NostrGatewayService that lists only that relay. Keys and the relay-health file sit in a fresh
 * @TempDir for each test. start builds the gateway, reads its identity key pair as hex strings,
 * and makes one Nip60EncryptionService and one Nip60ProofPublisher that every service in the test
 * shares. Each test publishes through the publisher and reads back with a sync or history call
 * given WAIT. The assertions therefore only see what the relay returned for those reads.
 */
package xyz.lanlevio.wallet.nip60;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import nostr.id.Identity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.cashu.common.HashToCurveSecret;
import xyz.lanlevio.cashu.entities.rest.PostCheckStateRequest;
import xyz.lanlevio.cashu.entities.rest.PostCheckStateResponse;
import xyz.lanlevio.stubs.mint.MintStandIn;
import xyz.lanlevio.stubs.relay.RelayStandIn;
import xyz.lanlevio.wallet.core.api.adapter.CashuWalletMintApi;
import xyz.lanlevio.wallet.core.api.adapter.RestTemplateFactory;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayConfig;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.NostrRelayOption;
import xyz.lanlevio.wallet.core.nostr.adapter.NostrJavaRelayClientFactory;
import xyz.lanlevio.wallet.core.nostr.relay.RelayHealthMonitor;
import xyz.lanlevio.wallet.core.nostr.relay.RelayHealthRepository;
import xyz.lanlevio.wallet.core.nostr.relay.RelayReEvaluator;
import xyz.lanlevio.wallet.core.nostr.relay.RelaySelectionPolicyType;
import xyz.lanlevio.wallet.core.proof.StringSecret;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.security.SecureKeyStore;
import xyz.lanlevio.wallet.core.security.WalletKeyManager;
import xyz.lanlevio.wallet.nip60.model.Nip60History;
import xyz.lanlevio.wallet.nip60.model.Nip60Proof;

/** NIP-60 wallet, history and float jobs through a started gateway on the relay stand-in. */
class Nip60RelayRoundTripTest {

    /**
     * Mint URL written into the wallet and proof events of the first test; no mint is contacted at
     * this address.
     */
    private static final String MINT = "http://127.0.0.1:3338";
    private static final Duration WAIT = Duration.ofSeconds(1);

    @TempDir
    Path home;

    private RelayStandIn relay;
    private NostrGatewayService gateway;
    private Nip60EncryptionService enc;
    private Nip60ProofPublisher publisher;
    private String pub;
    private String priv;

    @BeforeEach
    void start() {
        relay = RelayStandIn.start(0);
        // The key services and the health repository are all rooted in the per-test directory, so
        // no key or health state carries over between tests.
        gateway = new NostrGatewayService(
                () -> new NostrGatewayConfig(List.of(new NostrRelayOption(relay.url(), false))),
                new IdentityKeyService(home), new WalletKeyManager(SecureKeyStore.create(home)),
                new NostrJavaRelayClientFactory(), RelaySelectionPolicyType.STICKY.createPolicy(),
                new RelayHealthMonitor(), new RelayReEvaluator(),
                new RelayHealthRepository(home.resolve("relay-health.properties")), false);
        pub = gateway.identityKey().publicKeyHex();
        // The encoded private key is hex-formatted so that both keys reach the services below as
        // hex strings.
        priv = HexFormat.of().formatHex(gateway.identityKey().privateKeyEncoded());
        enc = new Nip60EncryptionService();
        publisher = new Nip60ProofPublisher(gateway, enc);
    }

    @AfterEach
    void stop() {
        gateway.close();
        relay.close();
    }

    @Test
    void storedProofsSyncBackAndReachTheRecipient() {
        Nip60WalletService wallet = new Nip60WalletService(publisher, priv, pub);
        // The returned dTag names the wallet in every later call of this test.
        String dTag = wallet.createWallet("main", "sat", List.of(MINT)).dTag();
        // storeProofs returns a string that recordProofDestruction then takes with the amount 8,
        // marking this 8-sat proof as destroyed.
        String spent = wallet.storeProofs(dTag, MINT, List.of(new Nip60Proof.ProofData(8, "s1", "02aa", "00ad268c4d1f5826")));
        wallet.storeProofs(dTag, MINT, List.of(new Nip60Proof.ProofData(4, "s2", "02bb", "00ad268c4d1f5826")));
        wallet.recordProofDestruction(dTag, spent, 8);
        Identity bob = Identity.generateRandomIdentity();
        String bobPub = bob.getPublicKey().toString();
        wallet.sendProofsToRecipient(bobPub, dTag, MINT, List.of(new Nip60Proof.ProofData(2, "gift", "02cc", "00ad268c4d1f5826")));

        Nip60SyncService.SyncResult mine = new Nip60SyncService(gateway, enc).fullSync(pub, priv, WAIT);
        assertThat(mine.wallets()).singleElement().satisfies(w -> assertThat(w.dTag()).isEqualTo(dTag));
        // 4 = the 4-sat proof alone: the 8-sat proof was recorded as destroyed, and the 2-sat gift
        // went to Bob's key.
        assertThat(mine.getTotalBalance()).isEqualTo(4);
        assertThat(mine.history()).hasSize(3);

        // The recipient finds the transfer on the relay through the "#a" = 17375:<recipient> filter.
        Nip60SyncService.SyncResult bobs = new Nip60SyncService(gateway, enc)
                .fullSync(bobPub, bob.getPrivateKey().toString(), WAIT);
        // Bob syncs with his own keys and gets exactly one proof event, holding only the "gift"
        // secret.
        assertThat(bobs.activeProofs()).singleElement()
                .satisfies(p -> assertThat(p.proofs()).extracting(Nip60Proof.ProofData::secret).containsExactly("gift"));
    }

    @Test
    void recordedHistoryReadsBack() {
        Nip60HistoryService history = new Nip60HistoryService(gateway, enc, publisher);
        // The entry points to one 64-character event id with status "destroyed"; the walletDTag
        // "w1" matches the tracker below.
        history.recordHistory(Nip60History.builder().walletDTag("w1").direction("out").amount(21)
                .proofEventRefs(List.of(new Nip60History.ProofEventRef("e".repeat(64), "destroyed"))).build(),
                priv, pub, null);
        new VoucherTransactionTracker(publisher, priv, pub, null, "w1")
                .recordReceived("v1", 100, 500, "USD", 2, "iss", null, "ab".repeat(32), null, "lunch", null);

        // Both the plain history entry and the voucher record come back, hence size 2; anySatisfy
        // picks out the recordHistory entry by its fields.
        assertThat(history.getHistory(pub, priv, null, null, WAIT)).hasSize(2)
                .anySatisfy(h -> {
                    assertThat(h.walletDTag()).isEqualTo("w1");
                    assertThat(h.amount()).isEqualTo(21);
                    assertThat(h.proofEventRefs()).extracting(Nip60History.ProofEventRef::status).containsExactly("destroyed");
                });
        // Only the voucher record is returned here, recognised by its memo.
        assertThat(history.getVoucherTransactions(pub, priv, null, null, WAIT)).singleElement()
                .satisfies(tx -> assertThat(tx.memo()).isEqualTo("lunch"));
    }

    @Test
    void replicatedFloatRestoresThroughTheMintsCheckstate() {
        try (MintStandIn mint = MintStandIn.start(0)) {
            // Three rows, where the last two share secret f2 and differ only in the final flag.
            // The replicator is expected to publish two events and report completion.
            List<Nip60FloatReplicator.LocalProof> rows = List.of(
                    new Nip60FloatReplicator.LocalProof(1, "f1", "02b1", "00ad268c4d1f5826", false),
                    new Nip60FloatReplicator.LocalProof(2, "f2", "02b2", "00ad268c4d1f5826", false),
                    new Nip60FloatReplicator.LocalProof(2, "f2", "02b2", "00ad268c4d1f5826", true));
            assertThat(new Nip60FloatReplicator(publisher, 2).replicate(rows, "float", mint.url(), priv, pub, null))
                    .satisfies(r -> assertThat(r.eventsPublished()).isEqualTo(2))
                    .satisfies(r -> assertThat(r.complete()).isTrue());

            CashuWalletMintApi api = new CashuWalletMintApi(RestTemplateFactory.create());
            // Returns the secrets the mint reports as UNSPENT. Each secret is sent as a
            // hash-to-curve point to checkstate. MintStandIn answers in request order, so index i
            // of states belongs to index i of list; List.copyOf fixes that order once. None of
            // these secrets was swapped or melted at this mint, so all come back UNSPENT.
            Nip60FloatRestorer.SpentStateOracle oracle = secrets -> {
                List<String> list = List.copyOf(secrets);
                List<PostCheckStateResponse.ProofState> states = api.check(mint.url(), new PostCheckStateRequest(
                        list.stream().map(s -> new HashToCurveSecret(new StringSecret(s))).toList())).getStates();
                return IntStream.range(0, list.size()).filter(i -> "UNSPENT".equals(states.get(i).getState()))
                        .mapToObj(list::get).collect(Collectors.toSet());
            };
            // A full sync reads back the float events that replicate published.
            List<Nip60Proof> events = new Nip60SyncService(gateway, enc).fullSync(pub, priv, WAIT).activeProofs();

            Nip60FloatRestorer.RestoreResult restored = new Nip60FloatRestorer().restoreForMint(events, mint.url(), oracle);
            // The two f2 entries are collapsed into one.
            assertThat(restored.duplicatesCollapsed()).isEqualTo(1);
            assertThat(restored.recovered()).extracting(Nip60FloatRestorer.RecoveredProof::secret)
                    .containsExactlyInAnyOrder("f1", "f2");
            // 3 = f1 (1 sat) + one f2 (2 sats); the collapsed duplicate does not count twice.
            assertThat(restored.satsRecovered()).isEqualTo(3);
        }
    }
}
