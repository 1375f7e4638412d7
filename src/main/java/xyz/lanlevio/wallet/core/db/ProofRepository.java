package xyz.lanlevio.wallet.core.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.WalletStorageException;
import xyz.lanlevio.wallet.core.proof.NewProof;
import xyz.lanlevio.wallet.core.proof.ProofRecord;
import xyz.lanlevio.wallet.core.security.EncryptionException;
import xyz.lanlevio.wallet.core.security.EncryptionService;
import xyz.lanlevio.wallet.core.transaction.TransactionContext;

/**
 * The wallet's proofs in the {@code proofs} table: stores new proofs, lists the spendable
 * ones, claims them for an operation and marks them spent.
 *
 * <p><b>Secrets are stored with one encryption layer.</b> The secret, blinding factor and
 * DLEQ values are written through {@link EncryptionService}; a value that already decrypts
 * under the wallet key is stored as given, so a caller that encrypted it first does not get
 * a second layer. Reads remove the layer; a value that does not decrypt (a row written
 * before encryption was enabled) is returned as stored.
 *
 * <p><b>Writes join an in-flight transaction.</b> When a transactional connection is bound
 * to the thread ({@link TransactionContext}), writes run on it and commit or fail with the
 * rest of that transaction; otherwise each call commits on its own connection.
 *
 * <p><b>Claims are atomic at the database.</b> A proof is claimed with a compare-and-set
 * {@code UPDATE} on {@code reserved_by}/{@code reserved_until}; a claim that has lapsed can
 * be taken again, and a live claim hides the proof from {@link #listProofs}.
 */
public class ProofRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProofRepository.class);

    /** Version byte that starts every ciphertext of {@link EncryptionService}. */
    private static final byte CIPHERTEXT_VERSION = 0x31;

    /** Minimum ciphertext frame: version(1) + IV(12) + GCM tag(16). */
    private static final int MIN_CIPHERTEXT_LEN = 1 + 12 + 16;

    /** Nobody holds the proof, or the hold has lapsed. */
    private static final String UNCLAIMED = "(reserved_by IS NULL OR reserved_until <= CURRENT_TIMESTAMP)";

    private static final String INSERT =
            "INSERT INTO proofs (mint_url, unit, amount, c_hex, secret_enc, keyset_id,"
                    + " blinding_factor_enc, dleq_e_enc, dleq_s_enc) VALUES (?,?,?,?,?,?,?,?,?)";

    /**
     * The insert and the NOT EXISTS check are one statement, so a C value already stored gives an
     * update count of 0 instead of a constraint error.
     */
    private static final String INSERT_IF_ABSENT =
            "INSERT INTO proofs (mint_url, unit, amount, c_hex, secret_enc, keyset_id,"
                    + " blinding_factor_enc, dleq_e_enc, dleq_s_enc)"
                    + " SELECT ?,?,?,?,?,?,?,?,? WHERE NOT EXISTS (SELECT 1 FROM proofs WHERE c_hex=?)";

    private final DataSource dataSource;
    private final EncryptionService encryptionService;

    public ProofRepository(DataSource dataSource, EncryptionService encryptionService) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        this.encryptionService = Objects.requireNonNull(encryptionService, "encryptionService");
    }

    /**
     * Stores new unspent proofs. A proof whose C value is already stored fails the call, and
     * with it every proof of the call.
     */
    public void persistProofs(String mintUrl, String unit, List<NewProof> proofs) {
        // A duplicate C value raises SQLException inside write, which rolls back every row of this
        // call, or leaves the decision to the bound transaction.
        write("persist", mintUrl, connection -> persistProofs(connection, mintUrl, unit, proofs));
    }

    /**
     * Stores new unspent proofs on the caller's connection; the caller commits or rolls back.
     */
    public void persistProofs(Connection connection, String mintUrl, String unit, List<NewProof> proofs)
            throws SQLException {
        // An empty list returns before any statement is prepared, so no empty batch is executed.
        if (proofs.isEmpty()) {
            return;
        }
        try (PreparedStatement insert = connection.prepareStatement(INSERT)) {
            for (NewProof proof : proofs) {
                bindProof(insert, mintUrl, unit, proof);
                insert.addBatch();
            }
            // Nothing commits here: on a constraint failure the SQLException reaches the caller,
            // who owns the connection.
            insert.executeBatch();
        }
        LOGGER.debug("proof_repository persisted mint={} unit={} proofs={}", mintUrl, unit, proofs.size());
    }

    /**
     * Stores the proofs whose C value is not stored yet and skips the others, so storing the
     * same outputs twice (a replayed merge or recovery) keeps one copy.
     */
    public void storeProofsIfNotExist(String mintUrl, String unit, List<NewProof> proofs) {
        // Returning before write means an empty list never takes a connection or opens a
        // transaction.
        if (proofs.isEmpty()) {
            return;
        }
        write("store_if_absent", mintUrl, connection -> {
            int stored = 0;
            try (PreparedStatement insert = connection.prepareStatement(INSERT_IF_ABSENT)) {
                for (NewProof proof : proofs) {
                    bindProof(insert, mintUrl, unit, proof);
                    // Parameter 10 feeds the NOT EXISTS subquery and must be the same C value as
                    // parameter 4.
                    insert.setString(10, proof.cHex());
                    // Rows run one by one rather than batched so each count (1 stored, 0 skipped)
                    // adds up. A repeat within the same list is skipped too, because the earlier
                    // row is visible on the same connection.
                    stored += insert.executeUpdate();
                }
            }
            // Skipped is the list size minus stored; 5 proofs with 2 already present log stored=3
            // skipped=2.
            LOGGER.debug("proof_repository stored_if_absent mint={} unit={} stored={} skipped={}",
                    mintUrl, unit, stored, proofs.size() - stored);
        });
    }

    /**
     * The unspent proofs of a mint and unit that no live claim holds, oldest first, with
     * their secrets decrypted.
     */
    public List<ProofRecord> listProofs(String unit, String mintUrl) {
        // A row whose claim has lapsed is listed again, because UNCLAIMED treats a past
        // reserved_until as free.
        String sql = "SELECT id, mint_url, unit, amount, c_hex, secret_enc, keyset_id,"
                + " blinding_factor_enc, dleq_e_enc, dleq_s_enc FROM proofs"
                + " WHERE unit=? AND mint_url=? AND spent = FALSE AND " + UNCLAIMED
                + " ORDER BY id";
        List<ProofRecord> proofs = new ArrayList<>();
        // Reads take their own connection rather than the thread's bound one, so writes still
        // pending in that transaction are not seen here.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, unit);
            statement.setString(2, mintUrl);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    proofs.add(new ProofRecord(
                            rows.getLong("id"),
                            rows.getString("mint_url"),
                            rows.getString("unit"),
                            rows.getInt("amount"),
                            rows.getString("c_hex"),
                            open(rows.getBytes("secret_enc")),
                            rows.getString("keyset_id"),
                            open(rows.getBytes("blinding_factor_enc")),
                            open(rows.getBytes("dleq_e_enc")),
                            open(rows.getBytes("dleq_s_enc"))));
                }
            }
            // Reads also commit under manual autocommit so the connection goes back to the pool
            // without an open transaction.
            commitIfManual(connection);
        } catch (SQLException e) {
            throw storageFailure("list", mintUrl, e);
        }
        return proofs;
    }

    /** Marks the given proofs spent, by id. */
    public void markProofsAsSpent(List<ProofRecord> proofs) {
        // Only the id of each record is used; the other fields are ignored.
        markProofIdsAsSpent(proofs.stream().map(ProofRecord::id).toList());
    }

    /** Marks the proofs with the given ids spent. */
    public void markProofIdsAsSpent(List<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }
        // The subject is the id count, since no single id stands for the whole call in the log and
        // error.
        write("mark_spent", String.valueOf(ids.size()), connection -> {
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE proofs SET spent = TRUE WHERE id=?")) {
                for (Long id : ids) {
                    update.setLong(1, id);
                    update.addBatch();
                }
                update.executeBatch();
            }
            LOGGER.debug("proof_repository marked_spent proofs={}", ids.size());
        });
    }

    /**
     * Claims the unspent, unclaimed proofs among {@code ids} for the reservation until
     * {@code hold} has passed.
     *
     * @return how many of the proofs were claimed; fewer than asked means another claim holds
     *         some of them or they are spent, and the caller decides whether to release
     */
    public int claimProofs(List<Long> ids, String reservationId, Duration hold) {
        // A null id would write reserved_by NULL, which UNCLAIMED reads as free, so the claim
        // would hold nothing.
        Objects.requireNonNull(reservationId, "reservationId");
        // A one-element array, because the lambda can only capture effectively final locals.
        int[] claimed = {0};
        write("claim", reservationId, connection -> {
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE proofs SET reserved_by=?,"
                            + " reserved_until=CURRENT_TIMESTAMP + CAST(? AS BIGINT) * INTERVAL '0.001' SECOND"
                            + " WHERE id=? AND spent = FALSE AND " + UNCLAIMED)) {
                for (Long id : ids) {
                    update.setString(1, reservationId);
                    update.setLong(2, hold.toMillis());
                    update.setLong(3, id);
                    // A proof this reservation already holds under a live claim counts 0, because
                    // UNCLAIMED excludes every live claim, including its own.
                    claimed[0] += update.executeUpdate();
                }
            }
        });
        LOGGER.debug("proof_repository claimed reservation={} claimed={} requested={}",
                reservationId, claimed[0], ids.size());
        return claimed[0];
    }

    /** Releases every proof the reservation holds. */
    public void releaseProofs(String reservationId) {
        write("release", reservationId, connection -> {
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE proofs SET reserved_by=NULL, reserved_until=NULL WHERE reserved_by=?")) {
                update.setString(1, reservationId);
                update.executeUpdate();
            }
        });
    }

    private void bindProof(PreparedStatement statement, String mintUrl, String unit, NewProof proof)
            throws SQLException {
        statement.setString(1, mintUrl);
        statement.setString(2, unit);
        statement.setLong(3, proof.amount());
        statement.setString(4, proof.cHex());
        // Parameter positions must follow the column order of INSERT and INSERT_IF_ABSENT.
        statement.setBytes(5, seal(proof.secret()));
        statement.setString(6, proof.keysetId());
        statement.setBytes(7, seal(proof.blindingFactor()));
        statement.setBytes(8, seal(proof.dleqE()));
        statement.setBytes(9, seal(proof.dleqS()));
    }

    /**
     * Adds the encryption layer, unless the value already carries it. With encryption disabled
     * the value passes through unchanged.
     *
     * @throws IllegalStateException if encryption fails; a proof is never stored in the clear
     *         in its place
     */
    private byte[] seal(byte[] value) {
        // Null and empty values are stored as given. A value that already decrypts is not
        // encrypted again, so a caller's pre-encrypted bytes keep one layer.
        if (value == null || value.length == 0 || !encryptionService.isEnabled() || decryptsOnce(value) != null) {
            return value;
        }
        try {
            return encryptionService.encrypt(value);
        } catch (EncryptionException e) {
            // The whole write fails rather than storing the proof data unencrypted.
            throw new IllegalStateException("refusing to store proof data in plaintext: encryption failed", e);
        }
    }

    /** Removes the encryption layer; a value that does not decrypt is returned as stored. */
    private byte[] open(byte[] stored) {
        // With encryption disabled, stored bytes come back unchanged even when they are
        // ciphertext.
        if (stored == null || stored.length == 0 || !encryptionService.isEnabled()) {
            return stored;
        }
        byte[] plain = decryptsOnce(stored);
        return plain != null ? plain : stored;
    }

    /**
     * The decryption of a ciphertext frame under the wallet key, or null when the value is not
     * one. A locked wallet raises {@link IllegalStateException}.
     */
    private byte[] decryptsOnce(byte[] value) {
        // The cheap header check comes first, so plaintext that does not start with the version
        // byte never costs a decryption.
        if (value.length < MIN_CIPHERTEXT_LEN || value[0] != CIPHERTEXT_VERSION) {
            // Anything under 29 bytes (1 + 12 + 16) cannot be a frame, so it counts as plaintext.
            return null;
        }
        // Plaintext that happens to start with the version byte fails decryption and is treated as
        // plaintext. IllegalStateException is not caught, so a locked wallet fails the call rather
        // than storing or returning ciphertext as if it were plaintext.
        try {
            return encryptionService.decrypt(value);
        } catch (EncryptionException | IllegalArgumentException notOurCiphertext) {
            return null;
        }
    }

    /**
     * Runs on the thread's transactional connection when there is one, so the write lives or
     * dies with that transaction; otherwise runs in one transaction on its own connection.
     */
    private void write(String operation, String subject, SqlWrites writes) {
        // Checked once, before any connection is taken.
        Optional<Connection> bound = TransactionContext.getConnection();
        try {
            if (bound.isPresent()) {
                // The owning transaction commits, rolls back and closes the bound connection.
                writes.run(bound.get());
                return;
            }
            try (Connection connection = dataSource.getConnection()) {
                // The original autocommit setting is saved so the finally block can restore it
                // before the connection goes back to the pool.
                boolean autoCommit = connection.getAutoCommit();
                connection.setAutoCommit(false);
                try {
                    writes.run(connection);
                    connection.commit();
                } catch (SQLException | RuntimeException e) {
                    // Rollback runs for unchecked failures too, such as the IllegalStateException
                    // from seal, so a partial batch never commits.
                    connection.rollback();
                    throw e;
                } finally {
                    connection.setAutoCommit(autoCommit);
                }
            }
        } catch (SQLException e) {
            throw storageFailure(operation, subject, e);
        }
    }

    private static void commitIfManual(Connection connection) throws SQLException {
        // Under autocommit there is nothing open to commit, and commit would raise an
        // SQLException.
        if (!connection.getAutoCommit()) {
            connection.commit();
        }
    }

    @FunctionalInterface
    private interface SqlWrites {
        void run(Connection connection) throws SQLException;
    }

    /**
     * Logs and returns the exception instead of throwing it, so callers can write "throw
     * storageFailure(...)".
     */
    private static WalletStorageException storageFailure(String operation, String subject, SQLException e) {
        LOGGER.error("proof_repository {}_failed subject={} sql_state={} message={}",
                operation, subject, e.getSQLState(), e.getMessage(), e);
        return new WalletStorageException("Proof repository " + operation + " failed: " + e.getMessage(), e);
    }
}
