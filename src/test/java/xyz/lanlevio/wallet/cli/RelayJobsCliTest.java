/*
 * Runs the wallet CLI's relay-facing commands through CliRunner against two RelayStandIn instances
 * and a MintStandIn, all shared across the class. One relay is started with an extra true flag and
 * serves the relay marked auth. Each test writes its relay into a temporary home's
 * config.properties with useRelay. Wallets that also need the mint go through initWallet or fund,
 * which run init before the relay is added. Tests then chain commands across homes a and b: DMs,
 * plain nostr events, cashu snapshots and history, token transfers to a recipient key, and
 * vouchers.
 */
package xyz.lanlevio.wallet.cli;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.stubs.mint.MintStandIn;
import xyz.lanlevio.stubs.relay.RelayStandIn;
import xyz.lanlevio.wallet.core.VoucherService;
import xyz.lanlevio.wallet.core.WalletConfig;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.security.SecureKeyStore;
import xyz.lanlevio.wallet.core.security.WalletKeyManager;

/**
 * The CLI jobs that talk to relays, run as WalletMain joins them, against the relay and mint
 * stand-ins in this JVM. Relays come from {@code nostr.relays} in each home's config.properties.
 */
class RelayJobsCliTest {

    private static RelayStandIn relay;
    private static RelayStandIn authRelay;
    private static MintStandIn mint;

    @TempDir
    Path a;
    @TempDir
    Path b;

    @BeforeAll
    static void startStandIns() {
        relay = RelayStandIn.start(0);
        authRelay = RelayStandIn.start(0, true);
        mint = MintStandIn.start(0);
    }

    @AfterAll
    static void stopStandIns() {
        relay.close();
        authRelay.close();
        mint.close();
        // Cleared here as well as in the DM test's finally block, so no later class in the JVM
        // inherits a NIP-04 setting.
        System.clearProperty("wallet.dm.protocol");
    }

    @Test
    void dmSendAndListWithNip44AndNip04() throws IOException {
        useRelay(a, relay.url());
        useRelay(b, relay.url());
        // b's identity public key serves as the first DM recipient.
        String bIdentity = new IdentityKeyService(b).loadOrCreate().publicKeyHex();
        // A 40,000-character message has to survive the round trip alongside the short one.
        String large = "x".repeat(40_000);
        assertThat(CliRunner.run(a, "dm-send", "--to", bIdentity, "--content", "hi nip44").exit()).isZero();
        assertThat(CliRunner.run(a, "dm-send", "--to", bIdentity, "--content", large).exit()).isZero();
        assertThat(CliRunner.run(b, "--json", "dm-list").out()).contains("hi nip44", large);
        // abc is not a usable recipient key, so the send exits non-zero.
        assertThat(CliRunner.run(a, "dm-send", "--to", "abc", "--content", "x").exit()).isNotZero();

        // While wallet.dm.protocol is nip04, every run in this JVM uses NIP-04 until the property
        // is cleared.
        System.setProperty("wallet.dm.protocol", "nip04");
        try {
            // b learns its own NIP-04 key from the sender field of a message it sent
            CliRunner.run(b, "dm-send", "--to", bIdentity, "--content", "note to self");
            String listed = CliRunner.run(b, "--json", "dm-list").out();
            // (?s) lets .* cross line breaks, and the greedy lead keeps the last sender of 64
            // lowercase hex digits; without a match replaceAll returns the output unchanged.
            String bDmKey = listed.replaceAll("(?s).*\"sender\":\"([0-9a-f]{64})\".*", "$1");
            assertThat(CliRunner.run(a, "dm-send", "--to", bDmKey, "--content", "hi nip04").exit()).isZero();
            assertThat(CliRunner.run(b, "dm-list").out()).contains("hi nip04");
        } finally {
            System.clearProperty("wallet.dm.protocol");
        }
    }

    @Test
    void nostrListPublishAndSubscribe() throws IOException {
        useRelay(a, relay.url());
        assertThat(CliRunner.run(a, "nostr", "list").out()).contains(relay.url());
        assertThat(CliRunner.run(a, "nostr", "publish", "--content", "hello relay", "--kind", "1").exit()).isZero();
        // A one-second subscription picks up the note published just before.
        assertThat(CliRunner.run(a, "nostr", "subscribe", "--seconds", "1").out()).contains("content=hello relay");
        String author = new IdentityKeyService(a).loadOrCreate().publicKeyHex();
        assertThat(CliRunner.run(a, "nostr", "subscribe-adv", "--kinds", "1,4", "--authors", author,
                "--since", "1700000000", "--limit", "5", "--seconds", "1").out())
                .contains("pubkey=" + author + " content=hello relay");
        assertThat(CliRunner.run(a, "nostr", "publish", "--content", "x", "--relays", "ws://127.0.0.1:9").exit())
                .isNotZero();
    }

    @Test
    void cashuSnapshotAndHistoryRoundTrip() throws IOException {
        useRelay(a, relay.url());
        String author = new IdentityKeyService(a).loadOrCreate().publicKeyHex();
        // Two balances, sat and msat, go out under wallet id w1, which fetch-snapshot later
        // reports as version 1.
        assertThat(CliRunner.run(a, "nostr", "cashu", "publish-snapshot", "--author", author,
                "--balances", "sat:100,msat:0", "--id", "w1").out()).contains("balances=2");
        assertThat(CliRunner.run(a, "nostr", "cashu", "publish-history", "--author", author, "--type", "SEND",
                "--unit", "sat", "--amount", "21", "--id", "w1").out()).contains("entries=1");
        assertThat(CliRunner.run(a, "nostr", "cashu", "fetch-snapshot", "--author", author, "--seconds", "1").out())
                .contains("id=w1 version=1 balances=2");
        assertThat(CliRunner.run(a, "nostr", "cashu", "fetch-history", "--author", author, "--seconds", "1").out())
                .contains("id=w1 entries=1");
        // GIFT is not an accepted history type, so the command exits non-zero.
        assertThat(CliRunner.run(a, "nostr", "cashu", "publish-history", "--author", author, "--type", "GIFT",
                "--unit", "sat", "--amount", "1").exit()).isNotZero();
    }

    @Test
    void sendToRecipientAndReceiveByListeningWithAck() throws IOException {
        // a holds 64 sat and b an initialised wallet, and transfers are addressed to b's wallet
        // signing key, not its identity key.
        fund(a, 64);
        initWallet(b);
        String recipient = walletSigningKey(b);
        assertThat(CliRunner.run(a, "send", "--amount", "21", "--recipient", recipient).out()).contains("Delivered 21 sat");
        // an unknown relay fails over to the configured one instead of dropping the token
        assertThat(CliRunner.run(a, "send", "--amount", "3", "--recipient", recipient,
                "--relays", "ws://127.0.0.1:9").out()).contains("Delivered 3 sat");
        CliRunner.Result listened = CliRunner.run(b, "receive", "--listen", "--seconds", "3");
        // A single listen collects both transfers, 21 + 3 = 24 sat, and acknowledges each without
        // reporting a failure.
        assertThat(listened.out()).contains("totaling 21 sat", "totaling 3 sat");
        assertThat(listened.err()).doesNotContain("failed to acknowledge");
        assertThat(CliRunner.run(b, "--json", "balance").out()).contains("\"sat\":24");
        // a sees an event of kind 7376 with status ok on the relay.
        assertThat(CliRunner.run(a, "nostr", "subscribe-adv", "--kinds", "7376", "--seconds", "1").out())
                .contains("\"status\":\"ok\"");
    }

    @Test
    void voucherShowAndVerifyOnline() throws Exception {
        fund(a, 32);
        // No command issues vouchers; the CLI's own VoucherService does, as the CLI wires it.
        System.setProperty("WALLET_HOME", a.toString());
        WalletCliConfiguration configuration = WalletCliConfiguration.fromDefaults();
        String voucherId;
        try {
            // ensureVoucherService is not public, so reflection reaches the VoucherService as the
            // CLI configuration creates it.
            Method ensure = WalletCliConfiguration.class.getDeclaredMethod("ensureVoucherService");
            ensure.setAccessible(true);
            VoucherService vouchers = (VoucherService) ensure.invoke(configuration);
            // Loaded after WALLET_HOME points at a, and its default mint URL becomes the voucher's
            // mint.
            WalletConfig config = WalletConfig.load();
            vouchers.init(config);
            voucherId = vouchers.issueAndBackup(new VoucherService.IssueVoucherRequest(
                    50, "sat", config.defaultMintUrl(), 30, "test", null, null, null)).voucher().voucherId();
        } finally {
            // Closed in the same order CliRunner uses, the configuration first and then its nostr
            // gateway.
            configuration.close();
            configuration.nostrGateway().close();
        }
        assertThat(CliRunner.run(a, "voucher", "show", voucherId).out()).contains("Amount:          50 sat");
        assertThat(CliRunner.run(a, "voucher", "verify", voucherId, "--online").out())
                .contains("Signature Valid:  Yes", "Ledger Status: issued", "Voucher is VALID");
        assertThat(CliRunner.run(a, "voucher", "show", "no-such-voucher").exit()).isNotZero();
    }

    @Test
    void relayMarkedAuthServesTheRelayJobs() throws IOException {
        // The |auth suffix marks the relay for authentication; nostr list shows auth=true, and
        // publish and subscribe still work through it.
        useRelay(a, authRelay.url() + "|auth");
        assertThat(CliRunner.run(a, "nostr", "list").out()).contains(authRelay.url() + " (auth=true)");
        assertThat(CliRunner.run(a, "nostr", "publish", "--content", "behind auth", "--kind", "1").exit()).isZero();
        assertThat(CliRunner.run(a, "nostr", "subscribe-adv", "--kinds", "1", "--seconds", "1").out())
                .contains("content=behind auth");
    }

    private static void useRelay(Path home, String relays) throws IOException {
        // Appends on a new line, creating the file if absent, so an existing config keeps its
        // other entries.
        Files.writeString(home.resolve("config.properties"), "\nnostr.relays=" + relays + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** init rewrites config.properties, so the relay goes in after it. */
    private static void initWallet(Path home) throws IOException {
        assertThat(CliRunner.run(home, "init", "--mint", mint.url(), "--unit", "sat").exit()).isZero();
        useRelay(home, relay.url());
    }

    private static void fund(Path home, int amount) throws IOException {
        initWallet(home);
        // The quote's exit code goes unchecked, and only the mint that follows must succeed.
        CliRunner.run(home, "mint-quote", "--unit", "sat", "--amount", String.valueOf(amount));
        assertThat(CliRunner.run(home, "mint", "--unit", "sat", "--amount", String.valueOf(amount)).exit()).isZero();
    }

    /** The receiver's wallet signing key, which a P2PK transfer names in its p tag. */
    private static String walletSigningKey(Path home) {
        return new WalletKeyManager(SecureKeyStore.create(home))
                .loadOrCreate(new IdentityKeyService(home).loadOrCreate()).publicKeyHex();
    }
}
