/*
 * Runs WalletMain's relay-free jobs through CliRunner against a fresh temporary home, checking
 * each job's console output, error text and exit code, and what it writes to disk. Most tests
 * chain several runs in the same home, so each later run reads the config, wallet state or
 * database that an earlier run left there. Some tests also prepare state directly, through
 * FileWalletStorage or JDBC into the wallet database. Tests that need a mint open one from
 * MintStandIn inside try-with-resources. The wallet.passphrase system property, which some tests
 * set, is cleared after every test.
 */
package xyz.lanlevio.wallet.cli;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.stubs.mint.MintStandIn;
import xyz.lanlevio.wallet.core.WalletDatabaseConfig;
import xyz.lanlevio.wallet.core.crypto.AesMnemonicEncryption;
import xyz.lanlevio.wallet.core.state.SchemaVersion;
import xyz.lanlevio.wallet.core.state.WalletSchemaMetadata;
import xyz.lanlevio.wallet.core.state.WalletState;
import xyz.lanlevio.wallet.storage.file.FileWalletStorage;

/** The CLI jobs that need no relay (and at most a mint for setup), run as WalletMain joins them. */
class LocalJobsCliTest {

    /**
     * A fixed twelve-word phrase, so that init in deterministic mode gets a known mnemonic instead
     * of generating one.
     */
    private static final String MNEMONIC =
            "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";

    /**
     * JUnit supplies a new empty directory for each test, so config.properties, wallet-state files
     * and the database never carry over between tests.
     */
    @TempDir
    Path home;

    @AfterEach
    void clearPassphrase() {
        // System properties last for the whole JVM, so a passphrase set by one test would
        // otherwise still be set in later tests.
        System.clearProperty("wallet.passphrase");
    }

    @Test
    void initRejectsBlankUnitAndSavesProfile() throws Exception {
        // A unit of a single space counts as blank, so this run only has to produce the error. The
        // second run below then saves the profile.
        assertThat(CliRunner.run(home, "init", "--mint", "http://127.0.0.1:1", "--unit", " ").err())
                .contains("Invalid unit");
        var r = CliRunner.run(home, "init", "--mint", "http://127.0.0.1:1", "--unit", "sat",
                "--deterministic", "--mnemonic", MNEMONIC, "-p", "pw");
        assertThat(r.out()).contains("mode: deterministic (BIP39)");
        // The chosen unit is written into config.properties in the home directory as the
        // defaultUnit key.
        assertThat(Files.readString(home.resolve("config.properties"))).contains("defaultUnit=sat");
    }

    @Test
    void storedMnemonicIsShownOnlyWithItsPassphrase() {
        // Asking for 13 words is rejected, and nothing is stored by this run.
        assertThat(CliRunner.run(home, "--json", "generate-mnemonic", "-w", "13").err()).contains("Invalid word count");
        var gen = CliRunner.run(home, "--json", "generate-mnemonic", "--store-mnemonic", "--store-passphrase", "pw");
        assertThat(gen.out()).contains("stored in wallet state");
        // With (?s), '.' also matches newlines, so the whole JSON output is replaced by group 1,
        // the quoted mnemonic. If the key is missing the output comes back unchanged, and the
        // assertion on show-mnemonic then fails.
        String words = gen.out().replaceAll("(?s).*\"mnemonic\":\"([^\"]+)\".*", "$1");
        // The stored mnemonic is encrypted under "pw", so a different passphrase produces an error
        // and does not print the mnemonic.
        assertThat(CliRunner.run(home, "show-mnemonic", "-p", "bad").err()).contains("incorrect passphrase");
        var show = CliRunner.run(home, "--json", "show-mnemonic", "-p", "pw");
        assertThat(show.exit()).isZero();
        // No -w was given to generate-mnemonic, and the reported count is 12.
        assertThat(show.out()).contains("\"mnemonic\":\"" + words + "\"", "\"wordCount\":12");
    }

    @Test
    void fileStorageKeepsTheEncryptedMnemonic() throws Exception {
        SchemaVersion v1 = SchemaVersion.V1_0;
        // Every schema field uses V1_0 and all three lists are empty. "ct" is only an opaque value
        // that storage must keep unchanged.
        WalletState state = new WalletState(new WalletSchemaMetadata(v1, v1, v1, List.of(v1), List.of(v1)),
                Instant.now(), List.of(), List.of(), List.of()).withEncryptedMnemonic("ct");
        FileWalletStorage storage = new FileWalletStorage(home);
        storage.save("default", state);
        WalletState loaded = storage.load("default").orElseThrow();
        assertThat(loaded.encryptedMnemonic()).isEqualTo("ct");
        // No deterministic flag is set explicitly, yet the loaded state reports deterministic once
        // an encrypted mnemonic is present.
        assertThat(loaded.isDeterministic()).isTrue();

        // A history entry with an unreadable time is quarantined; the rest of the wallet still loads.
        Path file = home.resolve("wallet-state-default.json");
        // The replacement matches the pretty-printed text of an empty history array, with spaces
        // around the colon. If storage wrote it any other way, nothing would be replaced and the
        // quarantine assertion would fail.
        Files.writeString(file, Files.readString(file).replace("\"history\" : [ ]",
                "\"history\" : [ {\"kind\":\"mint\",\"amount\":5,\"occurred_at\":\"18/12/2026 01:00\"} ]"));
        loaded = storage.load("default").orElseThrow();
        assertThat(loaded.encryptedMnemonic()).isEqualTo("ct");
        // Exactly one entry is quarantined, and its reason begins with the name of the bad field.
        // The encrypted mnemonic checked just above still loads.
        assertThat(loaded.quarantined()).singleElement()
                .satisfies(q -> assertThat(q.reason()).startsWith("malformed:occurred_at"));
    }

    @Test
    void backupIsAesGcmAndCarriesTheMnemonic() throws Exception {
        // A stored mnemonic makes the backup carry encrypted_mnemonic and the deterministic flag,
        // which are checked after decryption.
        CliRunner.run(home, "generate-mnemonic", "--store-mnemonic", "--store-passphrase", "pw");
        WalletDatabaseConfig db = WalletDatabaseConfig.forPath(home);
        // The voucher row goes straight into the database that WalletDatabaseConfig resolves for
        // this home. Ten values fill the ten placeholders in column order, and issued_at comes
        // from CURRENT_TIMESTAMP.
        try (Connection c = DriverManager.getConnection(db.getJdbcUrl(), db.getUser(), db.getPass());
             PreparedStatement insert = c.prepareStatement("INSERT INTO vouchers (voucher_id, wallet_id, issuer_id,"
                     + " unit, face_value, expires_at, issuer_signature, issuer_public_key, issued_at, status, token)"
                     + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, ?, ?)")) {
            List<Object> values = List.of("v1", "default", "issuer", "sat", 5L, 1893456000000L, "sig", "pub", "issued",
                    "cashuBvoucherToken");
            // JDBC parameter indexes start at 1, so value i is bound to placeholder i + 1.
            for (int i = 0; i < values.size(); i++) {
                insert.setObject(i + 1, values.get(i));
            }
            insert.executeUpdate();
        }
        Path enc = home.resolve("b.enc");
        assertThat(CliRunner.run(home, "backup", "-o", enc.toString(), "-p", "bpw").out()).contains("AES-256-GCM");
        // The file is trimmed before decryption, so that surrounding whitespace such as a trailing
        // newline does not reach AesMnemonicEncryption.decrypt. The backup passphrase "bpw" is
        // used, not the mnemonic passphrase "pw".
        String plain = AesMnemonicEncryption.decrypt(Files.readString(enc).trim(), "bpw");
        assertThat(plain).contains("\"encrypted_mnemonic\"", "\"deterministic_mode\" : true");
        // With --json the backup is written as readable JSON, and the voucher token inserted above
        // appears in it under "tokens".
        assertThat(CliRunner.run(home, "backup", "-o", home.resolve("b.json").toString(), "-p", "bpw", "--json").out())
                .contains("Encrypted: No (JSON)");
        assertThat(Files.readString(home.resolve("b.json"))).startsWith("{").contains("\"tokens\"", "cashuBvoucherToken");
        // The output's parent directory is missing, so the backup fails with an error and the
        // directory is not created.
        assertThat(CliRunner.run(home, "backup", "-o", home.resolve("no/dir/b.enc").toString(), "-p", "x").err())
                .contains("Parent directory does not exist");
    }

    @Test
    void encryptVerifyAndChangePassphrase() {
        try (MintStandIn mint = MintStandIn.start(0)) {
            // Minting 5 sat first gives encrypt and verify-encryption stored proofs to work on.
            CliRunner.run(home, "mint", "--mint", mint.url(), "--unit", "sat", "--amount", "5");
            // Without --passphrase, encrypt stops with an error.
            assertThat(CliRunner.run(home, "encrypt", "--unit", "sat").err()).contains("Passphrase required");
            assertThat(CliRunner.run(home, "encrypt", "--mint", mint.url(), "--unit", "sat", "--passphrase", "p1").out())
                    .contains("Encryption enabled");
            // From here on the system property is set to whichever passphrase is current,
            // alongside the --passphrase flag.
            System.setProperty("wallet.passphrase", "p1");
            assertThat(CliRunner.run(home, "verify-encryption", "--unit", "sat", "--passphrase", "bad").err())
                    .contains("wrong passphrase");
            var verify = CliRunner.run(home, "verify-encryption", "--unit", "sat", "--passphrase", "p1");
            assertThat(verify.exit()).isZero();
            // The 5 sat minted above is held as two proofs, both reported under one_layer.
            assertThat(verify.out()).contains("one_layer: 2 proofs, value 5 sat", "All stored secrets for sat are one_layer");
            // A wrong current passphrase ends with a nonzero exit code.
            assertThat(CliRunner.run(home, "change-passphrase", "--unit", "sat", "--current", "bad", "--next", "p2").exit())
                    .isNotZero();
            assertThat(CliRunner.run(home, "change-passphrase", "--unit", "sat", "--current", "p1", "--next", "p2").out())
                    .contains("Passphrase changed.");
            // After the change only p2 is current, so the property and the flag are both moved to
            // p2 before verifying.
            System.setProperty("wallet.passphrase", "p2");
            assertThat(CliRunner.run(home, "verify-encryption", "--unit", "sat", "--passphrase", "p2").exit()).isZero();
        }
    }

    @Test
    void apiVersionPrintsPrefix() {
        assertThat(CliRunner.run(home, "api-version").out()).contains("apiVersion=v1", "apiPrefix=/v1");
    }

    @Test
    void registryListAndActiveMint() throws Exception {
        assertThat(CliRunner.run(home, "mint-registry", "--add").err()).contains("--add requires --url");
        assertThat(CliRunner.run(home, "mint-registry", "--add", "--url", "127.0.0.1:3338/", "--id", "m1").out())
                .contains("Registered: http://127.0.0.1:3338 -> m1");
        assertThat(CliRunner.run(home, "mint-registry", "--list").out()).contains("http://127.0.0.1:3338 -> m1");
        assertThat(CliRunner.run(home, "list-mints").out()).contains("-> m1");
        // Only ids added with mint-registry are accepted, and m2 was never registered.
        assertThat(CliRunner.run(home, "set-active-mint", "--id", "m2").err()).contains("Unknown mint id: m2");
        assertThat(CliRunner.run(home, "set-active-mint", "--id", "m1").out()).contains("Active mint: http://127.0.0.1:3338");
        // Properties files escape ':' as '\:', hence the backslashes in the expected text.
        assertThat(Files.readString(home.resolve("config.properties"))).contains("defaultMintUrl=http\\://127.0.0.1\\:3338");
    }

    @Test
    void infoCachedReadsTheCacheOnly() {
        try (MintStandIn mint = MintStandIn.start(0)) {
            // Nothing has been fetched from this mint yet, so --cached finds no entry. The plain
            // info run after it fills the cache that the last run reads.
            assertThat(CliRunner.run(home, "info", "--mint", mint.url(), "--cached").err()).contains("No cached /v1/info");
            CliRunner.run(home, "info", "--mint", mint.url());
            assertThat(CliRunner.run(home, "info", "--mint", mint.url(), "--cached").out()).contains("Units: sat");
        }
    }
}
