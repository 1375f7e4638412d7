/*
 * Persists pending output batches in one `pending_outputs` table, one row per batch id. Each batch
 * is copied into `StoredBatch`, written as JSON, encrypted and stored as a blob beside plain id,
 * mint and lifecycle columns that the SQL filters on. Reads run the same path backwards and drop
 * rows that cannot be decrypted or parsed. Every database path first calls `ensureSchema`. A write
 * then runs through `runWrite`, which joins the thread's bound transaction when there is one, or
 * through `runOwnWrite`, which uses and commits a fresh connection. A worker calls `claim` first;
 * `update`, `removeClaimed`, `abandon` and `returnToCaller` succeed only while that same token
 * holds an unexpired lease; `release` clears the claim, and `acknowledge` closes a returned batch.
 */
package xyz.lanlevio.wallet.core.db;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import xyz.lanlevio.wallet.core.WalletStorageException;
import xyz.lanlevio.wallet.core.ports.PendingOutput;
import xyz.lanlevio.wallet.core.ports.PendingOutputBatch;
import xyz.lanlevio.wallet.core.ports.PendingOutputStore;
import xyz.lanlevio.wallet.core.security.EncryptionException;
import xyz.lanlevio.wallet.core.security.EncryptionService;
import xyz.lanlevio.wallet.core.transaction.TransactionContext;

/**
 * Encrypted, durable {@link PendingOutputStore}. The whole batch &mdash;
 * including its output secrets &mdash; is stored as one encrypted blob.
 *
 * <p><b>Writes join an in-flight transaction.</b> When a transactional
 * connection is bound to the thread, writes run on it and commit or fail
 * with the rest of that transaction. Run outside a transaction, a write
 * commits on its own. {@link #insert} always commits on its own connection.
 *
 * <p><b>Claims are atomic at the database.</b> A compare-and-set
 * {@code UPDATE} plus the caller-held token in {@code claimed_by} serialise
 * workers, and an expired lease lets the batch be claimed again.</p>
 *
 * <p>A row that fails to decrypt or parse is logged and skipped.</p>
 */
@Slf4j
public class PendingOutputRepository implements PendingOutputStore {

    /**
     * Unknown properties are ignored, so stored JSON that carries fields `StoredBatch` lacks still
     * parses instead of being skipped as unreadable.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** A batch that is neither abandoned nor acknowledged. */
    private static final String PENDING = "abandoned_at IS NULL AND acknowledged_at IS NULL";

    /** Nobody holds the batch, or the hold has lapsed. */
    private static final String UNCLAIMED = "(claimed_by IS NULL OR claim_expires_at <= CURRENT_TIMESTAMP)";

    /** The claim is held by exactly this claimant and has not lapsed. */
    private static final String HELD_BY =
            "batch_id=? AND claimed_by=? AND claim_expires_at > CURRENT_TIMESTAMP"
            + " AND abandoned_at IS NULL AND acknowledged_at IS NULL";

    private final DataSource dataSource;
    private final EncryptionService encryptionService;
    /**
     * Set only after every DDL statement succeeds, so a failed attempt is retried on the next
     * call; concurrent first calls may both run the DDL, and each statement uses IF NOT EXISTS.
     */
    private final AtomicBoolean schemaReady = new AtomicBoolean();

    public PendingOutputRepository(DataSource dataSource, EncryptionService encryptionService) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        this.encryptionService = Objects.requireNonNull(encryptionService, "encryptionService");
    }

    private void ensureSchema() {
        if (schemaReady.get()) {
            return;
        }
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement()) {
            // The ALTER steps below add columns the CREATE lacks, so a table that already exists
            // without them gains them too.
            statement.execute("CREATE TABLE IF NOT EXISTS pending_outputs ("
                    + "batch_id VARCHAR(64) PRIMARY KEY, "
                    + "mint_url VARCHAR(512) NOT NULL, "
                    + "batch_enc BYTEA NOT NULL, "
                    + "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                    + "abandoned_at TIMESTAMP)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_pending_outputs_mint "
                    + "ON pending_outputs(mint_url)");
            statement.execute("ALTER TABLE pending_outputs ADD COLUMN IF NOT EXISTS claimed_until TIMESTAMP");
            statement.execute("ALTER TABLE pending_outputs ADD COLUMN IF NOT EXISTS returned_at TIMESTAMP");
            statement.execute("ALTER TABLE pending_outputs ADD COLUMN IF NOT EXISTS claimed_by VARCHAR(64)");
            statement.execute("ALTER TABLE pending_outputs ADD COLUMN IF NOT EXISTS claim_expires_at "
                    + "TIMESTAMP WITH TIME ZONE");
            statement.execute("ALTER TABLE pending_outputs ADD COLUMN IF NOT EXISTS acknowledged_at "
                    + "TIMESTAMP WITH TIME ZONE");
            // Needed when the pool hands out connections with autocommit off; without it the DDL
            // is not committed before the connection closes.
            commitIfManual(connection);
            schemaReady.set(true);
        } catch (SQLException e) {
            throw storageFailure("create_table", "pending_outputs", e);
        }
    }

    /**
     * Always uses its own connection, never the bound transaction, so the row is committed even if
     * the surrounding transaction rolls back. Encryption runs before any database work, so an
     * encryption failure writes nothing. A duplicate batch id fails the primary key and surfaces
     * as `WalletStorageException`.
     */
    @Override
    public void insert(PendingOutputBatch batch) {
        byte[] encrypted = encrypt(toJson(batch).getBytes(StandardCharsets.UTF_8));
        runOwnWrite("insert", batch.batchId(),
                "INSERT INTO pending_outputs (batch_id, mint_url, batch_enc, created_at) VALUES (?,?,?,?)",
                statement -> {
                    statement.setString(1, batch.batchId());
                    statement.setString(2, batch.mintUrl());
                    statement.setBytes(3, encrypted);
                    statement.setTimestamp(4, Timestamp.from(batch.createdAt()));
                });
    }

    /**
     * Replaces the blob only while the batch is open, not returned and not under a live claim. A
     * missing row, or a batch claimed 10 seconds ago on a 30 second lease, matches no row and
     * returns false.
     */
    @Override
    public boolean markHandedOver(PendingOutputBatch handedOver) {
        byte[] encrypted = encrypt(toJson(handedOver).getBytes(StandardCharsets.UTF_8));
        return runWrite("mark_handed_over", handedOver.batchId(),
                "UPDATE pending_outputs SET batch_enc=? WHERE batch_id=?"
                        + " AND returned_at IS NULL AND abandoned_at IS NULL AND acknowledged_at IS NULL"
                        + " AND " + UNCLAIMED,
                statement -> {
                    statement.setBytes(1, encrypted);
                    statement.setString(2, handedOver.batchId());
                }) > 0;
    }

    /**
     * Deletes regardless of claim or lifecycle state; an unknown id deletes nothing and raises no
     * error.
     */
    @Override
    public void remove(String batchId) {
        runWrite("remove", batchId, "DELETE FROM pending_outputs WHERE batch_id=?",
                statement -> statement.setString(1, batchId));
    }

    /**
     * Returns true only when an unreturned row was deleted; a returned row stays for
     * `acknowledge`.
     */
    @Override
    public boolean closeUnlessReturned(String batchId) {
        return runWrite("close_unless_returned", batchId,
                "DELETE FROM pending_outputs WHERE batch_id=? AND returned_at IS NULL",
                statement -> statement.setString(1, batchId)) > 0;
    }

    /**
     * Abandoned or acknowledged rows are invisible here, and an unreadable row also yields empty;
     * a claimed row is still returned.
     */
    @Override
    public Optional<PendingOutputBatch> find(String batchId) {
        return query("SELECT batch_id, batch_enc FROM pending_outputs WHERE batch_id=? AND " + PENDING, batchId)
                .stream().findFirst();
    }

    /**
     * Claim state is not filtered, so claimed batches are listed too; `batch_id` breaks ties
     * between equal `created_at` values to keep the order stable.
     */
    @Override
    public List<PendingOutputBatch> listPending(String mintUrl) {
        return query("SELECT batch_id, batch_enc FROM pending_outputs WHERE mint_url=? AND " + PENDING
                + " ORDER BY created_at, batch_id", mintUrl);
    }

    /**
     * The lease is sent as whole milliseconds and multiplied by one millisecond: a 30 second lease
     * binds 30000, so the claim lapses 30000 × 0.001 s = 30 s after the database's current time,
     * and any sub-millisecond part of the `Duration` is dropped. A live claim blocks even its own
     * token, while a lapsed claim can be taken by another token, after which the old holder's
     * HELD_BY writes match nothing.
     */
    @Override
    public boolean claim(String batchId, String token, Duration lease) {
        return runWrite("claim", batchId,
                "UPDATE pending_outputs SET claimed_by=?, "
                        + "claim_expires_at=CURRENT_TIMESTAMP + CAST(? AS BIGINT) * INTERVAL '0.001' SECOND"
                        + " WHERE batch_id=? AND " + PENDING + " AND " + UNCLAIMED,
                statement -> {
                    statement.setString(1, token);
                    statement.setLong(2, lease.toMillis());
                    statement.setString(3, batchId);
                }) > 0;
    }

    /**
     * Returns false and leaves the blob unchanged when the token no longer holds an unexpired
     * claim or the batch was closed.
     */
    @Override
    public boolean update(PendingOutputBatch batch, String token) {
        byte[] encrypted = encrypt(toJson(batch).getBytes(StandardCharsets.UTF_8));
        return runWrite("update", batch.batchId(),
                "UPDATE pending_outputs SET batch_enc=? WHERE " + HELD_BY,
                statement -> {
                    statement.setBytes(1, encrypted);
                    statement.setString(2, batch.batchId());
                    statement.setString(3, token);
                }) > 0;
    }

    /**
     * Needs the same live claim as `update`; a lapsed or foreign token deletes nothing and returns
     * false.
     */
    @Override
    public boolean removeClaimed(String batchId, String token) {
        return runWrite("remove_claimed", batchId,
                "DELETE FROM pending_outputs WHERE " + HELD_BY,
                statement -> bindHeld(statement, 1, batchId, token)) > 0;
    }

    /**
     * Keeps the row but hides it from `find` and `listPending`; the claim columns stay set, yet
     * HELD_BY no longer matches because `abandoned_at` is now filled.
     */
    @Override
    public boolean abandon(String batchId, String token) {
        return runWrite("abandon", batchId,
                "UPDATE pending_outputs SET abandoned_at=CURRENT_TIMESTAMP WHERE " + HELD_BY,
                statement -> bindHeld(statement, 1, batchId, token)) > 0;
    }

    /**
     * Insert-if-absent in one statement: any existing row with this id, whatever its state, stops
     * the insert, and the affected count is ignored. The fifth parameter repeats the batch id for
     * the NOT EXISTS subquery. Runs in the bound transaction when there is one, unlike `insert`.
     */
    @Override
    public void insertAbandoned(PendingOutputBatch batch) {
        byte[] encrypted = encrypt(toJson(batch).getBytes(StandardCharsets.UTF_8));
        runWrite("insert_abandoned", batch.batchId(),
                "INSERT INTO pending_outputs (batch_id, mint_url, batch_enc, created_at, abandoned_at)"
                        + " SELECT ?, ?, ?, ?, CURRENT_TIMESTAMP"
                        + " WHERE NOT EXISTS (SELECT 1 FROM pending_outputs WHERE batch_id=?)",
                statement -> {
                    statement.setString(1, batch.batchId());
                    statement.setString(2, batch.mintUrl());
                    statement.setBytes(3, encrypted);
                    statement.setTimestamp(4, Timestamp.from(batch.createdAt()));
                    statement.setString(5, batch.batchId());
                });
    }

    /**
     * COALESCE keeps the first return time, so repeating the call updates the blob without moving
     * `returned_at`. The claim stays held.
     */
    @Override
    public boolean returnToCaller(PendingOutputBatch batch, String token) {
        byte[] encrypted = encrypt(toJson(batch).getBytes(StandardCharsets.UTF_8));
        return runWrite("return_to_caller", batch.batchId(),
                "UPDATE pending_outputs SET batch_enc=?, returned_at=COALESCE(returned_at, CURRENT_TIMESTAMP)"
                        + " WHERE " + HELD_BY,
                statement -> {
                    statement.setBytes(1, encrypted);
                    statement.setString(2, batch.batchId());
                    statement.setString(3, token);
                }) > 0;
    }

    /**
     * Matches on token only, not lease expiry or lifecycle, so a holder can clear its own lapsed
     * claim if nobody took it over; another token's claim is left untouched.
     */
    @Override
    public void release(String batchId, String token) {
        runWrite("release", batchId,
                "UPDATE pending_outputs SET claimed_by=NULL, claim_expires_at=NULL"
                        + " WHERE batch_id=? AND claimed_by=?",
                statement -> bindHeld(statement, 1, batchId, token));
    }

    /**
     * Needs no token and clears any claim. The row must already be returned, and a second call
     * finds `acknowledged_at` set and returns false.
     */
    @Override
    public boolean acknowledge(String batchId) {
        return runWrite("acknowledge", batchId,
                "UPDATE pending_outputs SET acknowledged_at=CURRENT_TIMESTAMP,"
                        + " claimed_by=NULL, claim_expires_at=NULL"
                        + " WHERE batch_id=? AND returned_at IS NOT NULL AND acknowledged_at IS NULL",
                statement -> statement.setString(1, batchId)) > 0;
    }

    /**
     * `first` is the index of the batch id placeholder; the token goes in the next index.
     */
    private static void bindHeld(PreparedStatement statement, int first, String batchId, String token)
            throws SQLException {
        statement.setString(first, batchId);
        statement.setString(first + 1, token);
    }

    /**
     * Binds the single parameter at index 1 and always uses a fresh connection, not the bound
     * transaction, committing only if that connection has autocommit off.
     */
    private List<PendingOutputBatch> query(String sql, String parameter) {
        ensureSchema();
        List<PendingOutputBatch> batches = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, parameter);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    readRow(rows.getString(1), rows.getBytes(2)).ifPresent(batches::add);
                }
            }
            commitIfManual(connection);
        } catch (SQLException e) {
            throw storageFailure("query", parameter, e);
        }
        return batches;
    }

    /**
     * Catches `RuntimeException`, which covers the `IllegalStateException` thrown by both
     * `decrypt` and `fromJson`. The row stays in the table and only the exception class is logged,
     * not its message.
     */
    private Optional<PendingOutputBatch> readRow(String batchId, byte[] stored) {
        try {
            return Optional.of(fromJson(new String(decrypt(stored), StandardCharsets.UTF_8)));
        } catch (RuntimeException unreadable) {
            log.error("[alert] pending_outputs row_unreadable batch={} impact=skipped_by_recovery_kept_for_an_operator cause={}",
                    batchId, unreadable.getClass().getSimpleName());
            return Optional.empty();
        }
    }

    /**
     * Runs on the thread's transactional connection when there is one, so the
     * write lives or dies with that transaction; otherwise runs and commits
     * on its own connection. A statement failure is rethrown.
     */
    private int runWrite(String operation, String batchId, String sql, Binder binder) {
        // On the bound connection this neither commits nor closes, leaving both to the
        // transaction's owner; a failure is thrown without rolling back here.
        ensureSchema();
        Optional<Connection> bound = TransactionContext.getConnection();
        if (bound.isEmpty()) {
            return runOwnWrite(operation, batchId, sql, binder);
        }
        try {
            return execute(bound.get(), sql, binder);
        } catch (SQLException e) {
            throw storageFailure(operation, batchId, e);
        }
    }

    /**
     * If `execute` throws, the connection closes without a commit.
     */
    private int runOwnWrite(String operation, String batchId, String sql, Binder binder) {
        ensureSchema();
        try (Connection connection = dataSource.getConnection()) {
            int rows = execute(connection, sql, binder);
            commitIfManual(connection);
            return rows;
        } catch (SQLException e) {
            throw storageFailure(operation, batchId, e);
        }
    }

    /**
     * Returns the affected row count, which callers turn into their boolean results with `> 0`.
     */
    private static int execute(Connection connection, String sql, Binder binder) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            binder.bind(statement);
            return statement.executeUpdate();
        }
    }

    /**
     * Under autocommit each statement is already committed, and calling `commit` would be an
     * error.
     */
    private static void commitIfManual(Connection connection) throws SQLException {
        if (!connection.getAutoCommit()) {
            connection.commit();
        }
    }

    /**
     * Fails closed: a batch is never written in the clear, not even when
     * encryption is unavailable.
     */
    private byte[] encrypt(byte[] plaintext) {
        try {
            return encryptionService.encrypt(plaintext);
        } catch (EncryptionException e) {
            // Wraps the checked exception so callers never see a half-done write: encryption runs
            // before any SQL.
            throw new IllegalStateException(
                    "refusing to store pending outputs in plaintext: encryption failed", e);
        }
    }

    private byte[] decrypt(byte[] stored) {
        try {
            return encryptionService.decrypt(stored);
        } catch (EncryptionException e) {
            throw new IllegalStateException("pending outputs could not be decrypted", e);
        }
    }

    /**
     * Goes through `StoredBatch`, so `createdAt` keeps only whole milliseconds: 1.0009 seconds
     * after the epoch is stored as 1000 and read back as exactly 1 second.
     */
    private static String toJson(PendingOutputBatch batch) {
        try {
            return JSON.writeValueAsString(StoredBatch.of(batch));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("pending outputs could not be serialised", e);
        }
    }

    private static PendingOutputBatch fromJson(String json) {
        try {
            return JSON.readValue(json, StoredBatch.class).toBatch();
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("pending outputs could not be read", e);
        }
    }

    /**
     * Logs and returns the exception for the caller to throw; `subject` is a batch id for writes
     * and the bound parameter for queries.
     */
    private static WalletStorageException storageFailure(String operation, String subject, SQLException e) {
        log.error("pending_outputs {}_failed subject={} sql_state={} message={}", operation, subject,
                e.getSQLState(), e.getMessage(), e);
        return new WalletStorageException(
                "Pending outputs " + operation + " failed: " + e.getMessage(), e);
    }

    /**
     * Fills a statement's placeholders and may throw `SQLException`, which the JDK's `Consumer`
     * cannot.
     */
    @FunctionalInterface
    private interface Binder {
        void bind(PreparedStatement statement) throws SQLException;
    }

    /** JSON form of a batch, with the creation time kept as epoch millis. */
    private record StoredBatch(
            String batchId,
            String mintUrl,
            String unit,
            PendingOutputBatch.Operation operation,
            List<Long> inputProofIds,
            List<PendingOutput> outputs,
            long createdAtMillis,
            int attempts,
            boolean handedOver,
            String correlationId) {

        static StoredBatch of(PendingOutputBatch batch) {
            return new StoredBatch(batch.batchId(), batch.mintUrl(), batch.unit(), batch.operation(),
                    batch.inputProofIds(), batch.outputs(), batch.createdAt().toEpochMilli(), batch.attempts(),
                    batch.handedOver(), batch.correlationId());
        }

        /**
         * Inverse of `of`, rebuilding the `Instant` from the stored epoch milliseconds.
         */
        PendingOutputBatch toBatch() {
            return new PendingOutputBatch(batchId, mintUrl, unit, operation, inputProofIds, outputs,
                    Instant.ofEpochMilli(createdAtMillis), attempts, handedOver, correlationId);
        }
    }
}
