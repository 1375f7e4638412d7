/*
 * Runs the wallet CLI's mint-facing commands through CliRunner against one MintStandIn, shared by
 * every test in the class, with each wallet in its own temporary home. The helper wallet
 * initialises a home for that mint in sat and mints into it when asked to. Tests then chain
 * commands, reading quote ids and tokens out of earlier output. The recovery test goes around the
 * CLI: mintDeterministic mints NUT-13 outputs derived from MNEMONIC straight through the mint API,
 * and recover feeds the same mnemonic on standard input.
 */
package xyz.lanlevio.wallet.cli;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.MnemonicCode;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.KeysetId;
import xyz.lanlevio.cashu.common.PublicKey;
import xyz.lanlevio.cashu.common.Secret;
import xyz.lanlevio.cashu.crypto.BDHKEUtils;
import xyz.lanlevio.cashu.entities.rest.PostMintRequest;
import xyz.lanlevio.stubs.mint.MintStandIn;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.api.adapter.CashuWalletMintApi;
import xyz.lanlevio.wallet.core.api.adapter.RestTemplateFactory;

/** The CLI jobs that talk to the mint, run as WalletMain joins them against the mint stand-in. */
class MintJobsCliTest {

    /**
     * Used both to derive the outputs mintDeterministic mints and as the input recover types in,
     * so recovery can find exactly what was minted.
     */
    private static final String MNEMONIC =
            "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";

    private static MintStandIn mint;
    private static String url;

    @TempDir
    Path home;

    /**
     * A second home lets tokens and recovered proofs move between two separate wallets.
     */
    @TempDir
    Path other;

    @BeforeAll
    static void startMint() {
        mint = MintStandIn.start(0);
        url = mint.url();
    }

    @AfterAll
    static void stopMint() {
        mint.close();
    }

    private CliRunner.Result run(Path wallet, String... args) {
        return CliRunner.run(wallet, args);
    }

    private Path wallet(Path dir, long sats) {
        // init must succeed first, and minting happens only for a positive amount, so 0 leaves an
        // initialised but empty wallet.
        assertThat(run(dir, "init", "--mint", url, "--unit", "sat").exit()).isZero();
        if (sats > 0) {
            assertThat(run(dir, "mint", "--unit", "sat", "--amount", String.valueOf(sats)).exit()).isZero();
        }
        return dir;
    }

    @Test
    void infoAndQuotes() {
        wallet(home, 0);
        assertThat(run(home, "info").out()).contains("Units: sat", "Mint methods: bolt11");
        assertThat(run(home, "info", "--refresh-cache").out()).contains("Mint: " + url);
        // A zero amount is rejected with a non-zero exit.
        assertThat(run(home, "mint-quote", "--unit", "sat", "--amount", "0").exit()).isNotZero();
        assertThat(run(home, "--json", "mint-quote", "--unit", "sat", "--amount", "100").out()).contains("\"amount\":100");
        String melt = run(home, "melt-quote", "--unit", "sat", "--amount", "50", "--invoice", "lnbc500n1pqqqqqqqqqqq").out();
        assertThat(melt).contains("amount=50 sat");
        // The quote id is read as the third space-separated word of the melt-quote output.
        String quoteId = melt.split(" ")[2];
        assertThat(run(home, "quote-status", quoteId).out()).contains("UNPAID");
        assertThat(run(home, "quote-status", "-q", "no-such-quote").exit()).isNotZero();
    }

    @Test
    void mintsWithAndWithoutQuoteIdAndShowsTheBalance() {
        wallet(home, 0);
        String quoteId = run(home, "mint-quote", "--unit", "sat", "--amount", "64").out().split(" ")[2];
        // Redeems the quote fetched above; together with the 36 minted below without a quote id,
        // the balance comes to 64 + 36 = 100 sat.
        assertThat(run(home, "mint", "--unit", "sat", "--amount", "64", "--quote-id", quoteId).out()).contains("using quote " + quoteId);
        assertThat(run(home, "mint", "--unit", "sat", "--amount", "36").out()).contains("Minted 36 sat");
        // The same quote cannot be redeemed a second time.
        assertThat(run(home, "mint", "--unit", "sat", "--amount", "64", "--quote-id", quoteId).exit()).isNotZero();
        assertThat(run(home, "balance").out()).contains("100 sat");
        assertThat(run(home, "--json", "balance").out()).contains("{\"balances\":{\"sat\":100}}");
    }

    @Test
    void meltsAndPaysInvoices() {
        wallet(home, 100);
        // 100 minted, 50 melted and 10 sent leave 40 sat; the 100-sat send then fails with
        // Insufficient balance and leaves that unchanged.
        assertThat(run(home, "melt", "--unit", "sat", "--amount", "50", "--invoice", "lnbc500n1pqqqqqqqqqqq").out()).contains("Melted 50 sat");
        assertThat(run(home, "send", "--amount", "10", "--invoice", "lnbc100n1pqqqqqqqqqqq").out()).contains("SUCCESS");
        assertThat(run(home, "send", "--amount", "100", "--invoice", "lnbc1u1pqqqqqqqqqqqq").err()).contains("Insufficient balance");
        assertThat(run(home, "balance").out()).contains("40 sat");
    }

    @Test
    void exportsTokensThatAreReceivedOnceOrTakenBack() {
        wallet(home, 64);
        wallet(other, 0);
        // The token is the whole export-token output, trimmed.
        String token = run(home, "export-token", "--amount", "21").out().trim();
        // Tokens exported here carry no DLEQ proofs, so every command given --require-dleq rejects
        // them.
        assertThat(run(home, "verify-dleq", "--token", token).out()).contains("no DLEQ proofs");
        assertThat(run(home, "verify-dleq", "--require-dleq", "--token", token).exit()).isNotZero();
        assertThat(run(other, "receive", "--require-dleq", "--token", token).exit()).isNotZero();
        // 21 arrives as three proofs, as 21 = 16 + 4 + 1; receiving it again fails because the
        // first receive already spent them, with or without --skip-dleq.
        assertThat(run(other, "receive", "--token", token).out()).contains("Imported 3 proofs totaling 21 sat");
        assertThat(run(other, "receive", "--skip-dleq", "--token", token).err()).contains("already spent");
        String mine = run(home, "export-token", "--amount", "8").out().trim();
        // A wallet can take back its own exported token: 64 - 21 - 8 + 8 leaves 43 sat.
        assertThat(run(home, "receive", "--token", mine).out()).contains("totaling 8 sat");
        assertThat(run(home, "balance").out()).contains("43 sat");
    }

    @Test
    void consolidatesVerifiesAndListsProofs() {
        wallet(home, 7);
        run(home, "mint", "--unit", "sat", "--amount", "7");
        // Two mints of 7 sat give two proofs each of 4, 2 and 1, hence 14 sat and the count 4 x 2.
        assertThat(run(home, "status", "--unit", "sat").out()).contains("Unspent total: 14 sat", "4 x 2");
        assertThat(run(home, "consolidate", "--unit", "sat").exit()).isZero();
        // Consolidation swaps the six proofs for 14 = 8 + 4 + 2, one proof of each.
        assertThat(run(home, "--json", "status", "--unit", "sat").out()).contains("{\"2\":1,\"4\":1,\"8\":1}");
        assertThat(run(home, "verify", "--unit", "sat").out()).contains("3 proofs");
        // --min 4 --max 4 leaves exactly the one 4-sat proof, and C is 66 hex digits, a compressed
        // curve point.
        assertThat(run(home, "list-proofs", "--unit", "sat", "--min", "4", "--max", "4", "--detail").out().trim())
                .matches("4 \\| keyset=\\w{16} \\| C=\\p{XDigit}{66} \\| created=.*");
        assertThat(run(home, "list-proofs", "--unit", "sat", "--spent").out().lines()).hasSize(9);
        assertThat(run(home, "--json", "list-proofs", "--unit", "sat").out()).contains("\"amount\":8", "\"createdAt\":");
    }

    @Test
    void recoversTheUnspentProofsOfAMnemonic() throws Exception {
        // Counters 0, 1 and 2 of the mnemonic get 8, 4 and 1 sat, 13 in total.
        mintDeterministic(0, 8, 4, 1);
        assertThat(recover(wallet(home, 0)).out()).contains("Imported 3 proofs totaling 13 sat");
        // The first recovery swapped those three, so the mint now holds them spent.
        mintDeterministic(3, 16, 2);
        // Only the two unspent outputs at counters 3 and 4, 16 + 2 = 18 sat, reach the second
        // home.
        assertThat(recover(wallet(other, 0)).out()).contains("Imported 2 proofs totaling 18 sat");
        assertThat(run(other, "balance").out()).contains("18 sat");
    }

    private CliRunner.Result recover(Path wallet) {
        InputStream in = System.in;
        // The mnemonic line is followed by an empty line, and System.in is restored in finally
        // even when the run throws.
        System.setIn(new ByteArrayInputStream((MNEMONIC + "\n\n").getBytes(StandardCharsets.UTF_8)));
        try {
            return run(wallet, "recover", "-m", "-p", "--mint", url);
        } finally {
            System.setIn(in);
        }
    }

    /** Mints NUT-13 outputs m/129372'/0'/keyset'/counter'/{0 secret, 1 r} of {@link #MNEMONIC}. */
    private static void mintDeterministic(int firstCounter, int... amounts) throws Exception {
        MintApi api = new CashuWalletMintApi(RestTemplateFactory.create());
        String keysetId = api.activeKeysets(url).getActiveKeySets().get(0).getId();
        // The hex keyset id reduced modulo 2^31 - 1 gives an index that fits a hardened child
        // number.
        int keysetInt = new BigInteger(keysetId, 16).mod(BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
        DeterministicKey master = HDKeyDerivation.createMasterPrivateKey(MnemonicCode.toSeed(Arrays.asList(MNEMONIC.split(" ")), ""));
        List<BlindedMessage> outputs = new ArrayList<>();
        for (int i = 0; i < amounts.length; i++) {
            DeterministicKey node = master;
            // Walks the hardened path 129372'/0'/keyset'/counter', with the counter rising by one
            // per amount from firstCounter.
            for (int index : new int[]{129372, 0, keysetInt, firstCounter + i}) {
                node = HDKeyDerivation.deriveChildKey(node, new ChildNumber(index, true));
            }
            // Child 0 of that node yields the secret as the lowercase hex of its private key,
            // taken as UTF-8 bytes.
            byte[] secret = Hex.toHexString(HDKeyDerivation.deriveChildKey(node, ChildNumber.ZERO).getPrivKeyBytes())
                    .getBytes(StandardCharsets.UTF_8);
            // Child 1 yields the blinding factor r as a non-negative integer.
            BigInteger r = new BigInteger(1, HDKeyDerivation.deriveChildKey(node, ChildNumber.ONE).getPrivKeyBytes());
            // Blinds the secret as B_ = hash_to_curve(secret) + r·G on secp256k1, encoded
            // compressed.
            byte[] blinded = BDHKEUtils.hashToCurve(secret)
                    .add(ECNamedCurveTable.getParameterSpec("secp256k1").getG().multiply(r)).normalize().getEncoded(true);
            outputs.add(BlindedMessage.builder().amount(amounts[i]).keySetId(KeysetId.fromString(keysetId))
                    .blindedMessage(PublicKey.fromBytes(blinded)).build());
        }
        // One quote covers the sum of all amounts, for example 8 + 4 + 1 = 13, and a single mint
        // call redeems every output against it.
        MintApi.MintQuote quote = api.quoteMint(url, "sat", Arrays.stream(amounts).sum());
        PostMintRequest<Secret> request = new PostMintRequest<>();
        request.setQuoteId(quote.quoteId());
        request.setBlindedMessages(outputs);
        api.mint(url, quote.quoteId(), "sat", request);
    }
}
