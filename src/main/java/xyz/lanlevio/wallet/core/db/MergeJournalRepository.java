package xyz.lanlevio.wallet.core.db;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.WalletStorageException;
import xyz.lanlevio.wallet.core.security.EncryptionException;
import xyz.lanlevio.wallet.core.security.EncryptionService;

/**
 * The merge journal: one row per merge, holding its plan and its reservation id,
 * so that a merge that was never settled can be found again later.
 *
 * <p>The plan is stored encrypted and is never written in plaintext.
 */
public class MergeJournalRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(MergeJournalRepository.class);

    /** Reservation expiry used to hold inputs until the merge is closed. */
    private static final Timestamp UNTIL_SETTLED = Timestamp.valueOf("9999-12-31 00:00:00");

    private final DataSource dataSource;
    private final EncryptionService encryptionService;

    public MergeJournalRepository(DataSource dataSource, EncryptionService encryptionService) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        this.encryptionService = Objects.requireNonNull(encryptionService, "encryptionService");
    }

    /**
     * Record the plan and pin its inputs, in one transaction.
     *
     * @throws IllegalStateException if the plan cannot be encrypted
     * @throws IllegalStateException if not every input is still reserved by this
     *         merge; the record is rolled back
     */
    public void record(String reservationId, String mintUrl, String unit, String plan, int inputCount) {
        // Encryption happens before a connection is taken, so a failed encryption never opens a
        // transaction or writes a row.
        byte[] encrypted = encrypt(plan.getBytes(StandardCharsets.UTF_8));
        try (Connection connection = dataSource.getConnection()) {
            inOneTransaction(connection, () -> {
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO merge_journal (reservation_id, mint_url, unit, plan_enc) VALUES (?,?,?,?)");
                     PreparedStatement pin = connection.prepareStatement(
                             "UPDATE proofs SET reserved_until=? WHERE reserved_by=?")) {
                    insert.setString(1, reservationId);
                    insert.setString(2, mintUrl);
                    insert.setString(3, unit);
                    insert.setBytes(4, encrypted);
                    // The journal row is inserted before pinning; if pinning fails, the rollback
                    // removes it, and no plan exists without its inputs pinned.
                    insert.executeUpdate();

                    // Every input must still be reserved by this merge.
                    pin.setTimestamp(1, UNTIL_SETTLED);
                    pin.setString(2, reservationId);
                    // The count is compared to inputCount, so a lapsed or stolen reservation
                    // causes the exception, which rolls back the journal insert too.
                    int pinned = pin.executeUpdate();
                    if (pinned != inputCount) {
                        throw new IllegalStateException("the merge's claim lapsed: it holds "
                                + pinned + " of " + inputCount + " inputs, so the merge is not sent");
                    }
                }
            });
            LOGGER.info("merge_journal recorded reservation={}", reservationId);
        } catch (SQLException e) {
            throw storageFailure("record", reservationId, e);
        }
    }

    /** The unsettled plans for a mint and unit, oldest first. */
    public List<Pending> pending(String mintUrl, String unit) {
        String sql = "SELECT reservation_id, plan_enc FROM merge_journal" +
                " WHERE mint_url=? AND unit=? AND settled_at IS NULL" +
                " ORDER BY created_at, reservation_id";
        List<Pending> plans = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, mintUrl);
            statement.setString(2, unit);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    plans.add(new Pending(rows.getString(1), rows.getBytes(2)));
                }
            }
            // On a pool with autocommit off, such as the H2 pools, the read transaction is ended
            // here so the connection does not return to the pool with it still open.
            commitIfManual(connection);
            return plans;
        } catch (SQLException e) {
            throw storageFailure("pending", mintUrl, e);
        }
    }

    /**
     * This holds a byte array, so equals and hashCode compare the array reference, not its
     * contents.
     */
    public record Pending(String reservationId, byte[] encryptedPlan) {}

    /** A pending plan, decrypted. */
    public String decrypt(Pending pending) {
        return new String(decrypt(pending.encryptedPlan()), StandardCharsets.UTF_8);
    }

    /** Marks the plan settled and releases its reserved inputs. */
    public void close(String reservationId) {
        try (Connection connection = dataSource.getConnection()) {
            inOneTransaction(connection, () -> {
                try (PreparedStatement settle = connection.prepareStatement(
                        "UPDATE merge_journal SET settled_at=CURRENT_TIMESTAMP" +
                                " WHERE reservation_id=? AND settled_at IS NULL");
                     PreparedStatement release = connection.prepareStatement(
                             "UPDATE proofs SET reserved_by=NULL, reserved_until=NULL" +
                                     " WHERE reserved_by=?")) {
                    settle.setString(1, reservationId);
                    settle.executeUpdate();
                    release.setString(1, reservationId);
                    release.executeUpdate();
                }
            });
            LOGGER.info("merge_journal closed reservation={}", reservationId);
        } catch (SQLException e) {
            throw storageFailure("close", reservationId, e);
        }
    }

    private byte[] encrypt(byte[] plan) {
        try {
            return encryptionService.encrypt(plan);
        } catch (EncryptionException e) {
            throw new IllegalStateException("refusing to store a merge plan in plaintext: encryption failed", e);
        }
    }

    private byte[] decrypt(byte[] stored) {
        try {
            return encryptionService.decrypt(stored);
        } catch (EncryptionException e) {
            throw new IllegalStateException("a merge plan could not be decrypted", e);
        }
    }

    /** Commit a connection that is not in autocommit mode. */
    private static void commitIfManual(Connection connection) throws SQLException {
        if (!connection.getAutoCommit()) {
            connection.commit();
        }
    }

    /**
     * Commit several statements as one, restoring the connection's autocommit
     * setting afterwards; any failure rolls back.
     */
    private static void inOneTransaction(Connection connection, SqlWrites writes) throws SQLException {
        // The previous autocommit setting is restored in finally, so a pooled connection goes back
        // in the state it came out in.
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            writes.run();
            connection.commit();
        } catch (SQLException | RuntimeException e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(autoCommit);
        }
    }

    @FunctionalInterface
    private interface SqlWrites {
        void run() throws SQLException;
    }

    private static WalletStorageException storageFailure(String operation, String subject, SQLException e) {
        LOGGER.error("merge_journal {}_failed subject={} sql_state={} message={}",
                operation, subject, e.getSQLState(), e.getMessage(), e);
        return new WalletStorageException("Merge journal " + operation + " failed: " + e.getMessage(), e);
    }
}
