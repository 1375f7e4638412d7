/*
 * Exercises H2WalletService directly against a fresh MintStandIn per test, with WALLET_HOME under
 * a temporary directory so each wallet's store lives there. Each test opens a wallet for the
 * mint's URL in sat, runs mint, melt, send, import, consolidation or encryption operations, and
 * checks balances and proof counts per denomination. Closing a wallet and opening another on the
 * same home tests persistence, and pointing WALLET_HOME elsewhere gives a separate store. stop
 * clears WALLET_HOME and wallet.passphrase so neither leaks into the next test.
 */
package xyz.lanlevio.wallet.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.stubs.mint.MintStandIn;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.api.adapter.CashuWalletMintApi;
import xyz.lanlevio.wallet.core.api.adapter.RestTemplateFactory;
import xyz.lanlevio.wallet.core.exception.ProofImportException;
import xyz.lanlevio.wallet.core.proof.NewProof;
import xyz.lanlevio.wallet.core.security.EncryptionService;
import xyz.lanlevio.wallet.core.token.TokenEnvelope;
import xyz.lanlevio.wallet.core.token.TokenV4Codec;

class H2WalletServiceTest {

    @TempDir
    Path home;

    private MintStandIn mint;
    private String url;

    @BeforeEach
    void start() {
        mint = MintStandIn.start(0);
        url = mint.url();
        System.setProperty("WALLET_HOME", home.resolve("a").toString());
    }

    @AfterEach
    void stop() {
        mint.close();
        System.clearProperty("WALLET_HOME");
        System.clearProperty("wallet.passphrase");
    }

    private H2WalletService open() {
        H2WalletService wallet = new H2WalletService();
        wallet.init(new WalletConfig(url, "sat"));
        return wallet;
    }

    private static long sats(H2WalletService wallet) {
        return wallet.balance().totalsByUnit().get("sat");
    }

    @Test
    void mintsAndShowsTheBalance() {
        try (H2WalletService wallet = open()) {
            wallet.mint(100, "sat", url);
            assertThat(sats(wallet)).isEqualTo(100);
            // 100 = 64 + 32 + 4, with one proof of each.
            assertThat(wallet.status("sat", url).getByAmount()).containsEntry(64, 1L).containsEntry(32, 1L).containsEntry(4, 1L);
        }
    }

    @Test
    void meltsFromExactProofsOrSwapsForChange() {
        try (H2WalletService wallet = open()) {
            wallet.mint(100, "sat", url);
            wallet.melt(new MeltRequestContext(50, "sat", "lnbc500n1pqqqqqqqqqqqqqq", url));
            assertThat(sats(wallet)).isEqualTo(50);
            // After 50 of 100 are melted, an 80-sat melt fails and the balance stays at 50.
            assertThatThrownBy(() -> wallet.melt(new MeltRequestContext(80, "sat", "lnbc800n1pqqqqqqqqqqqqq", url)))
                    .hasMessageContaining("Insufficient balance");
            assertThat(sats(wallet)).isEqualTo(50);
        }
    }

    @Test
    void meltTakesTheUnusedFeeReserveBackOnBlankOutputs() {
        MintApi real = new CashuWalletMintApi(RestTemplateFactory.create());
        // The stand-in reserves no fee; this one reserves 4, which the payment leaves unused.
        MintApi reserving = (MintApi) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{MintApi.class},
                (proxy, method, args) -> {
                    Object answer;
                    try {
                        // Forwards each call to the real client and rethrows the cause, so callers
                        // see the original exception rather than the reflection wrapper.
                        answer = method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    // Only melt quotes change, copied with a fee reserve of 4, and every other
                    // result passes through untouched.
                    return answer instanceof MintApi.MeltQuote q
                            ? new MintApi.MeltQuote(q.quoteId(), q.amount(), q.unit(), 4, q.rawJson()) : answer;
                });
        try (H2WalletService wallet = new H2WalletService(reserving)) {
            wallet.init(new WalletConfig(url, "sat"));
            wallet.mint(20, "sat", url);
            wallet.melt(new MeltRequestContext(5, "sat", "lnbc50n1pqqqqqqqqqqqqqq", url));
            // 20 - 5 = 15 means the unused reserve of 4 came back as change instead of being lost.
            assertThat(sats(wallet)).isEqualTo(15);
        }
    }

    @Test
    void exportsATokenThatASecondWalletReceivesOnce() throws Exception {
        TokenV4Codec codec = new TokenV4Codec();
        String token;
        try (H2WalletService sender = open()) {
            sender.mint(64, "sat", url);
            // Sets aside 21 sat of proofs, and commit removes them from the sender, leaving 64 -
            // 21 = 43.
            SendService.PreparedP2pkSend prepared = sender.prepareP2pkSend(new SendService.P2pkSendRequest(21, "sat", url));
            // The proofs are encoded as a V4 token before commit and decoded again below the way a
            // receiver would.
            token = codec.encode(new TokenEnvelope(url, "sat", prepared.proofs().stream()
                    .map(p -> new TokenEnvelope.TokenProof(p.amount(), p.cHex(), p.secret(), p.keysetId()))
                    .toList()));
            prepared.commit();
            assertThat(prepared.totalAmount()).isEqualTo(21);
            assertThat(sats(sender)).isEqualTo(43);
        }
        // Pointing WALLET_HOME at b gives the receiver a store separate from the sender's.
        System.setProperty("WALLET_HOME", home.resolve("b").toString());
        TokenEnvelope envelope = codec.decode(token);
        List<NewProof> incoming = envelope.proofs().stream()
                .map(p -> new NewProof(p.amount(), p.cHex(), p.secret(), p.keysetId(), null, null, null))
                .toList();
        try (H2WalletService receiver = open()) {
            ReceiveService.ImportResult result = receiver.importProofs(new ReceiveService.ImportRequest(url, "sat", incoming));
            assertThat(result.importedAmount()).isEqualTo(21);
            assertThat(sats(receiver)).isEqualTo(21);
            // The token's proofs were swapped away, so a second import is refused by the mint.
            assertThatThrownBy(() -> receiver.importProofs(new ReceiveService.ImportRequest(url, "sat", incoming)))
                    .isInstanceOf(ProofImportException.class);
        }
    }

    @Test
    void consolidatesIntoBinaryDenominations() {
        try (H2WalletService wallet = open()) {
            // Three 1-sat mints leave three 1-sat proofs, and consolidating turns them into one 1
            // and one 2.
            for (int i = 0; i < 3; i++) {
                wallet.mint(1, "sat", url);
            }
            wallet.consolidate("sat", url);
            assertThat(wallet.status("sat", url).getByAmount()).isEqualTo(Map.of(1, 1L, 2, 1L));
            assertThat(sats(wallet)).isEqualTo(3);
        }
    }

    @Test
    void encryptsAndReKeysTheStoredProofs() throws Exception {
        try (H2WalletService wallet = open()) {
            wallet.mint(8, "sat", url);
            // The one minted proof moves from the third count to the second once migrated.
            assertThat(wallet.verify("sat", url)).isEqualTo(new VerifySummary(1, 0, 1));
            wallet.migrateToEncryption("sat", url, "pw");
            assertThat(wallet.verify("sat", url)).isEqualTo(new VerifySummary(1, 1, 0));
            // Afterwards the old passphrase no longer unlocks, which a fresh EncryptionService
            // confirms below.
            wallet.changeEncryptionPassphrase("sat", url, "pw", "pw2", "");
        }
        EncryptionService old = new EncryptionService();
        old.load();
        assertThatThrownBy(() -> old.unlock("pw")).isInstanceOf(Exception.class);
        // Reopening takes the passphrase from this property, and the 8 sat are still there to be
        // melted down to 0.
        System.setProperty("wallet.passphrase", "pw2");
        try (H2WalletService reopened = open()) {
            assertThat(sats(reopened)).isEqualTo(8);
            assertThat(reopened.verify("sat", url)).isEqualTo(new VerifySummary(1, 1, 0));
            reopened.melt(new MeltRequestContext(8, "sat", "lnbc80n1pqqqqqqqqqqqqqqq", url));
            assertThat(sats(reopened)).isEqualTo(0);
        }
    }
}
