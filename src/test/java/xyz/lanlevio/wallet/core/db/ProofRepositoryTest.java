/*
 * Tests ProofRepository against a freshly migrated in-memory H2 database. The tests cover storing
 * proofs per mint and unit, listing only unspent and unclaimed ones, skipping outputs that are
 * already stored, and time-limited claims held by an owner string. They also check that stored
 * secrets carry exactly one encryption layer whether or not the caller encrypted them first.
 * migrate gives each test its own database, and close shuts the pool and clears WALLET_HOME.
 */
package xyz.lanlevio.wallet.core.db;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.wallet.core.DatabaseMigrator;
import xyz.lanlevio.wallet.core.WalletDatabaseConfig;
import xyz.lanlevio.wallet.core.proof.NewProof;
import xyz.lanlevio.wallet.core.proof.ProofRecord;
import xyz.lanlevio.wallet.core.security.EncryptionService;
import xyz.lanlevio.wallet.core.security.SecretLayer;
import xyz.lanlevio.wallet.core.security.SecretLayerClassifier;

class ProofRepositoryTest {

    private static final String MINT = "http://127.0.0.1:3338";

    private DataSource dataSource;

    @BeforeEach
    void migrate() {
        // A random database name per test keeps rows from leaking between tests, and
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the migrator's connection
        // closes, so the pool still sees the schema.
        String url = "jdbc:h2:mem:proofs_" + UUID.randomUUID().toString().replace("-", "") + ";DB_CLOSE_DELAY=-1";
        // The schema is built through the migrator with its own config, and a separate pool is
        // then opened on the same URL.
        new DatabaseMigrator().migrate(WalletDatabaseConfig.of(url, "sa", ""));
        dataSource = DataSourceFactory.createDataSource(url, "sa", "");
    }

    @AfterEach
    void close() {
        DataSourceFactory.shutdown(dataSource);
        // Cleared so the temporary home set by storesExactlyOneEncryptionLayer cannot reach later
        // tests.
        System.clearProperty("WALLET_HOME");
    }

    /**
     * Builds a proof with a fixed keyset id and blinding factor {1, 2, 3}; the two trailing nulls
     * leave the last optional fields empty.
     */
    private static NewProof proof(int amount, String c, String secret) {
        return new NewProof(amount, c, secret.getBytes(StandardCharsets.UTF_8), "00340b0265ac0644",
                new byte[] {1, 2, 3}, null, null);
    }

    @Test
    void persistsListsAndMarksSpent() {
        ProofRepository repository = new ProofRepository(dataSource, new EncryptionService());
        // Two sat proofs and one usd proof under one mint, so every listing below also checks the
        // filter by unit.
        repository.persistProofs(MINT, "sat", List.of(proof(8, "02aa", "s1"), proof(2, "02bb", "s2")));
        repository.persistProofs(MINT, "usd", List.of(proof(4, "02cc", "s3")));

        List<ProofRecord> sats = repository.listProofs("sat", MINT);
        // containsExactly also checks order: the proofs come back as 8 then 2, the order they were
        // persisted.
        assertThat(sats).extracting(ProofRecord::amount).containsExactly(8, 2);
        assertThat(new String(sats.get(0).secret(), StandardCharsets.UTF_8)).isEqualTo("s1");
        // The secret and blinding factor read back byte for byte as they were handed in.
        assertThat(sats.get(0).blindingFactor()).containsExactly(1, 2, 3);

        // Storing the same outputs again keeps one copy; only the new one is added.
        repository.storeProofsIfNotExist(MINT, "sat", List.of(proof(8, "02aa", "s1"), proof(1, "02dd", "s4")));
        // 02aa stays a single row, and the new 02dd follows the earlier two.
        assertThat(repository.listProofs("sat", MINT)).extracting(ProofRecord::cHex)
                .containsExactly("02aa", "02bb", "02dd");

        // One proof is marked through its record and the other through its id alone; both drop out
        // of the unspent listing, which leaves only 02dd.
        repository.markProofsAsSpent(List.of(sats.get(0)));
        repository.markProofIdsAsSpent(List.of(sats.get(1).id()));
        assertThat(repository.listProofs("sat", MINT)).extracting(ProofRecord::cHex).containsExactly("02dd");
        // Marking sat proofs leaves the usd proof under the same mint untouched.
        assertThat(repository.listProofs("usd", MINT)).hasSize(1);
    }

    @Test
    void aLiveClaimHidesProofsAndBlocksOtherClaims() {
        ProofRepository repository = new ProofRepository(dataSource, new EncryptionService());
        repository.persistProofs(MINT, "sat", List.of(proof(8, "02aa", "s1"), proof(2, "02bb", "s2")));
        List<Long> ids = repository.listProofs("sat", MINT).stream().map(ProofRecord::id).toList();

        // claimProofs returns how many rows it took; here owner merge-1 holds both proofs for two
        // minutes.
        assertThat(repository.claimProofs(ids, "merge-1", Duration.ofMinutes(2))).isEqualTo(2);
        // While the claim is live, the claimed proofs drop out of listProofs.
        assertThat(repository.listProofs("sat", MINT)).isEmpty();
        // A second owner gets zero rows as long as merge-1's claim has not lapsed.
        assertThat(repository.claimProofs(ids, "merge-2", Duration.ofMinutes(2))).isZero();

        // Releasing by owner name frees both proofs again.
        repository.releaseProofs("merge-1");
        assertThat(repository.listProofs("sat", MINT)).hasSize(2);
        // A lapsed claim no longer holds the proofs.
        assertThat(repository.claimProofs(ids, "merge-3", Duration.ZERO)).isEqualTo(2);
        // merge-3 claimed with a zero duration, so its hold has already lapsed and merge-4 can
        // take both proofs.
        assertThat(repository.claimProofs(ids, "merge-4", Duration.ofMinutes(2))).isEqualTo(2);
    }

    @Test
    void storesExactlyOneEncryptionLayer(@TempDir Path home) throws Exception {
        // WALLET_HOME points at a per-test temporary folder before the EncryptionService is
        // created and initialized; close clears it again.
        System.setProperty("WALLET_HOME", home.toString());
        EncryptionService encryption = new EncryptionService();
        encryption.initializeAndStore("passphrase");
        ProofRepository repository = new ProofRepository(dataSource, encryption);

        // MintService hands over an already encrypted secret, ChunkMerger a plain one.
        byte[] preEncrypted = encryption.encrypt("s1".getBytes(StandardCharsets.UTF_8));
        // The first proof uses the four-argument constructor with the pre-encrypted secret, and
        // the second goes through proof() with plain bytes.
        repository.persistProofs(MINT, "sat", List.of(
                new NewProof(8, "02aa", preEncrypted, "00340b0265ac0644"), proof(2, "02bb", "s2")));

        SecretLayerClassifier classifier = new SecretLayerClassifier(encryption);
        List<SecretLayer> layers = new ArrayList<>();
        // Reads the raw secret_enc column directly, past the repository, to see exactly what was
        // written.
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT secret_enc FROM proofs ORDER BY id")) {
            while (rows.next()) {
                layers.add(classifier.classify(rows.getBytes(1)));
            }
            connection.commit();
        }
        // Both rows must hold one layer: the pre-encrypted secret must not be wrapped a second
        // time, and the plain one must not be stored plain.
        assertThat(layers).containsExactly(SecretLayer.ONE_LAYER, SecretLayer.ONE_LAYER);
        // Both secrets still come back as plain text through listProofs.
        assertThat(repository.listProofs("sat", MINT))
                .extracting(p -> new String(p.secret(), StandardCharsets.UTF_8))
                .containsExactly("s1", "s2");
    }
}
