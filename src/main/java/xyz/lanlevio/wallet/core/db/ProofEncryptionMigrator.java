/*
 * Leaves the four sensitive proof columns with exactly one layer of encryption, inside one
 * transaction opened by migrate. migrate runs migrateRows, which encrypts plaintext, and then
 * repairDoubleEncrypted, which strips an extra layer from unspent proofs, and commits or rolls
 * back both together. Each pass reads its rows into memory and then issues one batched UPDATE per
 * column. isEncrypted and unwrapOnce judge ciphertext the same way: a header check followed by a
 * trial decrypt.
 */
package xyz.lanlevio.wallet.core.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.security.EncryptionException;
import xyz.lanlevio.wallet.core.security.EncryptionService;

/**
 * Encrypts proof sensitive columns that are stored as plaintext, and unwraps
 * values of unspent proofs that were encrypted twice.
 *
 * <p>When encryption is enabled, this scans for proof rows whose encrypted columns
 * contain plaintext (neither NULL nor encrypted data) and encrypts them in place.
 *
 * <p>Runs within a single JDBC transaction.
 */
public final class ProofEncryptionMigrator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProofEncryptionMigrator.class);

    /** Version byte that starts every ciphertext. */
    private static final byte CIPHERTEXT_VERSION = 0x31;

    /** Minimum valid ciphertext frame: version(1) + IV(12) + GCM tag(16). */
    private static final int MIN_CIPHERTEXT_LEN = 1 + 12 + 16;

    /**
     * Order matters: index i of this array is values[i] in each pass and result-set column i + 2,
     * after id.
     */
    private static final String[] ENCRYPTED_COLUMNS = {
            "secret_enc",
            "blinding_factor_enc",
            "dleq_e_enc",
            "dleq_s_enc"
    };

    private final DataSource dataSource;
    private final EncryptionService encryptionService;

    public ProofEncryptionMigrator(DataSource dataSource, EncryptionService encryptionService) {
        this.dataSource = dataSource;
        this.encryptionService = encryptionService;
    }

    /**
     * Finds proofs with plaintext in encrypted columns and encrypts them.
     *
     * @return number of column values encrypted
     */
    public int migrate() {
        // With encryption off, no connection is opened and neither pass runs, so double-encrypted
        // values are not repaired either.
        if (!encryptionService.isEnabled()) {
            LOGGER.debug("proof_encryption_migration skipped reason=encryption_disabled");
            return 0;
        }
        try (Connection connection = dataSource.getConnection()) {
            // Saved so the finally block hands the connection back in the mode it arrived in,
            // whatever happens.
            boolean oldAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                // Plaintext is encrypted first; the repair scan below runs in the same uncommitted
                // transaction and so reads the values just written.
                int encrypted = migrateRows(connection);
                int repaired = repairDoubleEncrypted(connection);
                // One commit for both passes: a failure in either leaves the table as it was.
                connection.commit();
                if (repaired > 0) {
                    LOGGER.warn("proof_encryption_repair unwrapped_double_encrypted_values={} detail=" +
                                    "these proofs were unspendable; the mint refused them with " +
                                    "verify_proof_failed_error",
                            repaired);
                }
                if (encrypted > 0) {
                    LOGGER.info("proof_encryption_migration complete encrypted_values={}",
                            encrypted);
                }
                // Only the count of newly encrypted values is returned; repaired values are
                // logged, not counted.
                return encrypted;
            } catch (RuntimeException | SQLException e) {
                // Also catches the IllegalStateException that migrateRows throws when one value
                // fails to encrypt, so a single bad value undoes every batch already executed.
                connection.rollback();
                throw new IllegalStateException("Failed to encrypt existing proofs; the float is unchanged", e);
            } finally {
                connection.setAutoCommit(oldAutoCommit);
            }
        } catch (SQLException e) {
            // Reached when the connection cannot be opened, or when rollback or restoring
            // autocommit throws.
            throw new IllegalStateException("Failed to open a connection to encrypt existing proofs", e);
        }
    }

    private int migrateRows(Connection connection) throws SQLException {
        // The whole scan is held in memory, keyed by id in read order, so no result set is open
        // while the updates run.
        Map<Long, byte[][]> rows = new LinkedHashMap<>();

        StringBuilder select = new StringBuilder("SELECT id");
        for (String column : ENCRYPTED_COLUMNS) {
            select.append(", ").append(column);
        }
        select.append(" FROM proofs");

        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(select.toString())) {
            while (rs.next()) {
                byte[][] values = new byte[ENCRYPTED_COLUMNS.length][];
                for (int i = 0; i < ENCRYPTED_COLUMNS.length; i++) {
                    // Offset by two: JDBC columns start at 1 and column 1 is id.
                    values[i] = rs.getBytes(i + 2);
                }
                rows.put(rs.getLong(1), values);
            }
        }

        int encrypted = 0;
        int alreadyEncrypted = 0;
        for (int i = 0; i < ENCRYPTED_COLUMNS.length; i++) {
            String column = ENCRYPTED_COLUMNS[i];
            try (PreparedStatement ps = connection.prepareStatement(
                    "UPDATE proofs SET " + column + " = ? WHERE id = ?")) {
                int batched = 0;
                for (Map.Entry<Long, byte[][]> entry : rows.entrySet()) {
                    byte[] value = entry.getValue()[i];
                    // NULL or empty values are left as they are and counted nowhere.
                    if (value == null || value.length == 0) {
                        continue;
                    }
                    // Values that already pass isEncrypted are skipped, so a repeated run leaves
                    // existing ciphertext alone.
                    if (isEncrypted(value)) {
                        alreadyEncrypted++;
                        continue;
                    }
                    byte[] ciphertext;
                    try {
                        ciphertext = encryptionService.encrypt(value);
                    } catch (EncryptionException e) {
                        throw new IllegalStateException("Failed to encrypt " + column
                                + " of proof " + entry.getKey(), e);
                    }
                    ps.setBytes(1, ciphertext);
                    ps.setLong(2, entry.getKey());
                    ps.addBatch();
                    batched++;
                    encrypted++;
                }
                // Example: a row with plaintext secret_enc and NULL DLEQ columns adds one batch
                // entry to the secret_enc statement and none to the DLEQ statements, raising
                // encrypted by one.
                if (batched > 0) {
                    ps.executeBatch();
                }
            }
        }
        if (alreadyEncrypted > 0) {
            LOGGER.info("proof_encryption_migration already_encrypted_values={}", alreadyEncrypted);
        }
        return encrypted;
    }

    /**
     * Unwraps values that were encrypted twice, leaving a single layer.
     *
     * <p>A value is only rewritten when its decryption is itself a ciphertext that
     * decrypts: anything else is left alone.
     */
    private int repairDoubleEncrypted(Connection connection) throws SQLException {
        // Same in-memory scan as migrateRows, but restricted to unspent rows.
        Map<Long, byte[][]> rows = new LinkedHashMap<>();

        StringBuilder select = new StringBuilder("SELECT id");
        for (String column : ENCRYPTED_COLUMNS) {
            select.append(", ").append(column);
        }
        // Only unspent proofs are repaired.
        select.append(" FROM proofs WHERE spent = FALSE");

        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(select.toString())) {
            while (rs.next()) {
                byte[][] values = new byte[ENCRYPTED_COLUMNS.length][];
                for (int i = 0; i < ENCRYPTED_COLUMNS.length; i++) {
                    values[i] = rs.getBytes(i + 2);
                }
                rows.put(rs.getLong(1), values);
            }
        }

        int repaired = 0;
        for (int i = 0; i < ENCRYPTED_COLUMNS.length; i++) {
            String column = ENCRYPTED_COLUMNS[i];
            try (PreparedStatement ps = connection.prepareStatement(
                    "UPDATE proofs SET " + column + " = ? WHERE id = ?")) {
                int batched = 0;
                for (Map.Entry<Long, byte[][]> entry : rows.entrySet()) {
                    byte[] value = entry.getValue()[i];
                    if (value == null || value.length == 0) {
                        continue;
                    }
                    // Null covers ordinary single-layer data and anything this service cannot
                    // decrypt; only values with two decryptable layers are rewritten.
                    byte[] inner = unwrapOnce(value);
                    if (inner == null) {
                        continue;
                    }
                    // The stored value becomes the inner ciphertext, which already decrypted in
                    // unwrapOnce, leaving exactly one layer.
                    ps.setBytes(1, inner);
                    ps.setLong(2, entry.getKey());
                    ps.addBatch();
                    batched++;
                    repaired++;
                }
                if (batched > 0) {
                    ps.executeBatch();
                }
            }
        }
        return repaired;
    }

    /**
     * Strips one layer of double encryption, or returns null when the value is
     * ordinary single-encrypted data.
     */
    private byte[] unwrapOnce(byte[] value) {
        byte[] once;
        try {
            // A failed first decrypt, by any of the three caught exceptions, means the value is
            // skipped rather than failing the migration.
            once = encryptionService.decrypt(value);
        } catch (EncryptionException | IllegalArgumentException | IllegalStateException e) {
            return null;
        }
        // The decrypted bytes must themselves look like a frame: at least 29 bytes (1 + 12 + 16)
        // and starting with the version byte; a 20-byte plaintext secret, for example, stops here.
        if (once == null || once.length < MIN_CIPHERTEXT_LEN || once[0] != CIPHERTEXT_VERSION) {
            return null;
        }
        try {
            encryptionService.decrypt(once);
        } catch (EncryptionException | IllegalArgumentException | IllegalStateException e) {
            return null;
        }
        return once;
    }

    /**
     * Checks if a byte array is ciphertext: it starts with the version byte, is at
     * least a full frame long, and decrypts.
     */
    private boolean isEncrypted(byte[] value) {
        // Cheap header check first, so a value shorter than 29 bytes or with another first byte is
        // judged plaintext without calling decrypt.
        if (value.length < MIN_CIPHERTEXT_LEN || value[0] != CIPHERTEXT_VERSION) {
            return false;
        }
        try {
            // The header alone is not enough, since plaintext could start with the version byte;
            // only a successful decrypt confirms ciphertext.
            encryptionService.decrypt(value);
            return true;
        } catch (EncryptionException | IllegalArgumentException | IllegalStateException e) {
            return false;
        }
    }
}
