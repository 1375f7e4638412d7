/*
 * Persists wallet vouchers through JDBC and the encrypted mnemonic as a file under the wallet
 * home. Each public operation takes the current DataSource from the supplier, makes sure the
 * vouchers table exists for that DataSource instance, and then opens its own connection. load
 * selects the wallet's rows newest first, maps each one through the JSON and enum helpers into a
 * StoredVoucher, and wraps the list in a WalletState with fixed V1_0 schema metadata. save deletes
 * the wallet's rows and batch-inserts the given vouchers in one transaction, writing the mnemonic
 * file before the commit when the state has one.
 */
package xyz.lanlevio.wallet.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.cashu.voucher.domain.BackingStrategy;
import xyz.lanlevio.wallet.core.ports.WalletStorage;
import xyz.lanlevio.wallet.core.state.ParentContribution;
import xyz.lanlevio.wallet.core.state.SchemaVersion;
import xyz.lanlevio.wallet.core.state.StoredVoucher;
import xyz.lanlevio.wallet.core.state.WalletSchemaMetadata;
import xyz.lanlevio.wallet.core.state.WalletState;

/**
 * Stores only the vouchers of a wallet state, one row per voucher in the vouchers table keyed by
 * voucher id, and its encrypted mnemonic in {@code mnemonic.enc} under the wallet home; load
 * rebuilds a minimal state around them and save replaces the vouchers wholesale.
 */
public final class H2WalletStorageAdapter implements WalletStorage {

    private static final Logger log = LoggerFactory.getLogger(H2WalletStorageAdapter.class);
    /**
     * Shared by the JSON helpers that read and write the merchant_metadata and
     * parent_contributions text columns.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Resolved against StoragePaths.walletHome() on each load and save, so the file sits outside
     * the database and outside its transactions.
     */
    private static final String MNEMONIC_FILE = "mnemonic.enc";

    /**
     * Called at the start of every operation, so a DataSource that was replaced is picked up on
     * the next call without rebuilding the adapter.
     */
    private final Supplier<DataSource> dataSourceSupplier;
    /**
     * Serializes schema creation so that concurrent first callers do not run the DDL at the same
     * time.
     */
    private final Object schemaLock = new Object();
    /**
     * Holds the last DataSource whose schema was ensured, compared by identity, so a new instance,
     * even one for the same database, runs the DDL again.
     */
    private final AtomicReference<DataSource> initializedDataSource = new AtomicReference<>();

    public H2WalletStorageAdapter(DataSource dataSource) {
        // A fixed DataSource that is null is not rejected here; each operation then fails in
        // currentDataSource instead.
        this(() -> dataSource);
    }

    public H2WalletStorageAdapter(Supplier<DataSource> dataSourceSupplier) {
        // A null supplier fails at construction, while a supplier that returns null fails later,
        // on every call that needs the DataSource.
        this.dataSourceSupplier = Objects.requireNonNull(dataSourceSupplier, "dataSourceSupplier");
    }

    /**
     * Get current DataSource from the supplier.
     * This allows the adapter to dynamically retrieve a new DataSource if it was recreated.
     */
    private DataSource currentDataSource() {
        DataSource dataSource = dataSourceSupplier.get();
        // Turns a missing DataSource into WalletStorageException, the same type the storage
        // operations throw for database errors, with an IllegalStateException as its cause.
        if (dataSource == null) {
            throw new WalletStorageException(
                    "Failed to obtain wallet datasource. Reason: DataSource not initialized. Suggestion: Re-run the wallet command after wallet initialization completes.",
                    new IllegalStateException("Wallet DataSource not initialized")
            );
        }
        return dataSource;
    }

    /**
     * Ensure the voucher schema exists for the provided DataSource.
     * Repeated calls for the same DataSource return without touching the database.
     */
    private void ensureSchemaInitialized(DataSource dataSource) {
        DataSource initialized = initializedDataSource.get();
        // Lock-free fast path. On the first call the reference is null, so the null check keeps
        // that case out and the code falls through to the locked path.
        if (initialized == dataSource && initialized != null) {
            return;
        }
        synchronized (schemaLock) {
            initialized = initializedDataSource.get();
            // Checked again under the lock so that when two threads race on the first call, only
            // one runs ensureVouchersTable and the other returns here.
            if (initialized == dataSource && initialized != null) {
                return;
            }
            ensureVouchersTable(dataSource);
            // Recorded only after ensureVouchersTable returns normally; if the DDL throws, the
            // reference stays unchanged and the next call tries again.
            initializedDataSource.set(dataSource);
        }
    }

    @Override
    public Optional<WalletState> load(String walletId) {
        log.debug("h2_storage_adapter loading wallet_id={}", walletId);
        DataSource dataSource = currentDataSource();
        ensureSchemaInitialized(dataSource);

        // Each call uses a fresh connection that try-with-resources closes, so no connection is
        // held between operations.
        try (Connection conn = dataSource.getConnection()) {
            List<StoredVoucher> vouchers = loadVouchers(conn, walletId);
            log.info("h2_storage_adapter loaded wallet_id={} vouchers={}", walletId, vouchers.size());

            // Construct minimal WalletState with only vouchers
            WalletSchemaMetadata schema = new WalletSchemaMetadata(
                    SchemaVersion.V1_0,
                    SchemaVersion.V1_0,
                    SchemaVersion.V1_0,
                    List.of(SchemaVersion.V1_0),
                    List.of(SchemaVersion.V1_0)
            );

            // Only the vouchers and, below, the mnemonic are filled in. The other lists are empty
            // and the other fields are null, which matches what save writes. The timestamp is the
            // time of this load, not a stored value.
            WalletState state = new WalletState(
                    schema,
                    Instant.now(),
                    List.of(),
                    List.of(),
                    List.of(),
                    null,
                    null,
                    null,
                    vouchers,  // vouchers are persisted in H2 table
                    null
            );
            // The encrypted mnemonic lives beside the database in mnemonic.enc, where backup reads it.
            Path mnemonicFile = StoragePaths.walletHome().resolve(MNEMONIC_FILE);
            // A missing file leaves the state without a mnemonic. trim strips surrounding
            // whitespace such as a trailing newline added when the file was edited by hand.
            if (Files.exists(mnemonicFile)) {
                state = state.withEncryptedMnemonic(Files.readString(mnemonicFile, StandardCharsets.UTF_8).trim());
            }

            // Returns a present Optional even when the wallet has no rows and no file, so callers
            // test existence with exists rather than with an empty result.
            return Optional.of(state);
        } catch (SQLException | IOException e) {
            // Both database and file read errors are wrapped in WalletStorageException and keep
            // the original as the cause.
            log.error("h2_storage_adapter load_failed wallet_id={} error={}", walletId, e.getMessage(), e);
            throw new WalletStorageException(
                    "Failed to load wallet state from H2 database. Cause: " + e.getMessage() + ". Suggestion: Retry the command or rerun `wallet init` to refresh the database state.", e);
        }
    }

    @Override
    public void save(String walletId, WalletState state) {
        // state and its voucher list must be non-null, because size() is called before any other
        // check.
        log.debug("h2_storage_adapter saving wallet_id={} vouchers={}", walletId, state.vouchers().size());
        DataSource dataSource = currentDataSource();
        ensureSchemaInitialized(dataSource);

        try (Connection conn = dataSource.getConnection()) {
            // With autocommit off, the delete and every insert in saveVouchers become visible
            // together at commit, or not at all after a rollback.
            conn.setAutoCommit(false);
            try {
                saveVouchers(conn, walletId, state.vouchers());
                if (state.hasMnemonic()) {
                    // Files.writeString creates the file or truncates an existing one. Without a
                    // mnemonic in the state, any existing file is left as it is.
                    Files.writeString(StoragePaths.walletHome().resolve(MNEMONIC_FILE), state.encryptedMnemonic(), StandardCharsets.UTF_8);
                }
                conn.commit();
                log.info("h2_storage_adapter saved wallet_id={} vouchers={}", walletId, state.vouchers().size());
            } catch (SQLException | IOException | RuntimeException e) {
                try {
                    // Runs for RuntimeException too, so a failure while binding a voucher, such as
                    // a null issuedAt, also undoes the delete. A failure of the rollback itself is
                    // swallowed so that the original exception propagates.
                    conn.rollback();
                } catch (SQLException rollbackEx) {
                    // Ignore rollback failure
                }
                // Precise rethrow keeps the checked types. SQLException and IOException reach the
                // outer catch and are wrapped there, while RuntimeExceptions leave the method
                // unwrapped.
                throw e;
            } finally {
                try {
                    // Restores autocommit before try-with-resources closes the connection, whether
                    // the save committed or rolled back.
                    conn.setAutoCommit(true);
                } catch (SQLException autocommitEx) {
                    // Ignore autocommit reset failure
                }
            }
        } catch (SQLException | IOException e) {
            log.error("h2_storage_adapter save_failed wallet_id={} error={}", walletId, e.getMessage(), e);
            throw new WalletStorageException(
                    "Failed to save wallet state to H2 database. Cause: " + e.getMessage() + ". Suggestion: Retry the command or run `wallet status` to verify database health.", e);
        }
    }

    /**
     * Removes only voucher rows and leaves mnemonic.enc in place. It returns true only when at
     * least one row was deleted, so a wallet with no vouchers reports false.
     */
    public boolean delete(String walletId) {
        log.debug("h2_storage_adapter deleting wallet_id={}", walletId);
        DataSource dataSource = currentDataSource();
        ensureSchemaInitialized(dataSource);

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement("DELETE FROM vouchers WHERE wallet_id = ?")) {

            stmt.setString(1, walletId);
            int deleted = stmt.executeUpdate();
            log.info("h2_storage_adapter deleted wallet_id={} vouchers_deleted={}", walletId, deleted);
            return deleted > 0;
        } catch (SQLException e) {
            log.error("h2_storage_adapter delete_failed wallet_id={} error={}", walletId, e.getMessage(), e);
            throw new WalletStorageException(
                    "Failed to delete wallet state from H2 database. Cause: " + e.getMessage() + ". Suggestion: Retry the command or inspect the voucher table for locks.", e);
        }
    }

    @Override
    public boolean exists(String walletId) {
        // Existence means at least one voucher row. A wallet whose only data is the mnemonic file
        // counts as absent.
        DataSource dataSource = currentDataSource();
        ensureSchemaInitialized(dataSource);

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM vouchers WHERE wallet_id = ?")) {

            stmt.setString(1, walletId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // COUNT(*) always yields one row, so this is the result. For example, two rows
                    // for the wallet give 2 > 0, which is true.
                    return rs.getInt(1) > 0;
                }
                return false;
            }
        } catch (SQLException e) {
            log.error("h2_storage_adapter exists_check_failed wallet_id={} error={}", walletId, e.getMessage(), e);
            return true;
        }
    }

    public String getStorageInfo() {
        return "H2[vouchers]";
    }

    // ===== Private helper methods for vouchers table =====

    private void ensureVouchersTable(DataSource dataSource) {
        // The DDL runs on its own short-lived connection with the driver's default autocommit,
        // apart from any caller transaction.
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement()) {

            // Create vouchers table if it doesn't exist
            stmt.execute("""
                            CREATE TABLE IF NOT EXISTS vouchers (
                                voucher_id VARCHAR(255) NOT NULL PRIMARY KEY,
                                wallet_id VARCHAR(255) NOT NULL,
                                issuer_id VARCHAR(255) NOT NULL,
                                unit VARCHAR(50) NOT NULL,
                                face_value BIGINT NOT NULL,
                                face_decimals INT NOT NULL DEFAULT 0,
                                expires_at BIGINT,
                                memo TEXT,
                                backing_strategy VARCHAR(50) NOT NULL DEFAULT 'MINIMAL',
                                issuance_ratio DOUBLE PRECISION NOT NULL DEFAULT 1.0,
                                merchant_metadata TEXT,
                                issuer_signature TEXT NOT NULL,
                                issuer_public_key VARCHAR(255) NOT NULL,
                                issued_at TIMESTAMP NOT NULL,
                                status VARCHAR(50) NOT NULL,
                                token TEXT,
                                token_amount BIGINT
                            )
                            """);

            // Add back-compat columns if table pre-exists without them
            try {
                // These statements add columns to a vouchers table created with fewer of them. IF
                // NOT EXISTS makes each one do nothing when its column is already there. They
                // share one try, so the first failure skips every ALTER after it.
                stmt.execute("ALTER TABLE vouchers ADD COLUMN IF NOT EXISTS face_decimals INT NOT NULL DEFAULT 0");
                stmt.execute("ALTER TABLE vouchers ADD COLUMN IF NOT EXISTS backing_strategy VARCHAR(50) NOT NULL DEFAULT 'MINIMAL'");
                stmt.execute("ALTER TABLE vouchers ADD COLUMN IF NOT EXISTS issuance_ratio DOUBLE PRECISION NOT NULL DEFAULT 1.0");
                stmt.execute("ALTER TABLE vouchers ADD COLUMN IF NOT EXISTS merchant_metadata TEXT");
                stmt.execute("ALTER TABLE vouchers ADD COLUMN IF NOT EXISTS token TEXT");
                stmt.execute("ALTER TABLE vouchers ADD COLUMN IF NOT EXISTS token_amount BIGINT");
                // The CREATE TABLE above lacks this column and the two that follow, so on a new
                // table these three ALTERs are what add them.
                stmt.execute("ALTER TABLE vouchers ADD COLUMN IF NOT EXISTS parent_contributions TEXT");
                stmt.execute("ALTER TABLE vouchers ADD COLUMN IF NOT EXISTS original_face_value BIGINT");
                stmt.execute("ALTER TABLE vouchers ADD COLUMN IF NOT EXISTS original_token_amount BIGINT");
            } catch (SQLException ignore) {
                // If the engine lacks IF NOT EXISTS support, errors are benign when columns already exist
                log.debug("h2_storage_adapter column_migration_skipped reason={}", ignore.getMessage());
            }

            // Create indexes for common queries
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_vouchers_wallet_id ON vouchers(wallet_id)");
            // With IF NOT EXISTS, re-running this for each new DataSource leaves existing indexes
            // as they are. The wallet_id index serves the WHERE wallet_id lookups in every query
            // here.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_vouchers_status ON vouchers(status)");

            log.debug("h2_storage_adapter vouchers_table_ensured");
        } catch (SQLException e) {
            log.error("h2_storage_adapter table_creation_failed error={}", e.getMessage(), e);
            // Any DDL failure outside the ALTER block aborts the operation that triggered it, and
            // initializedDataSource is not updated.
            throw new WalletStorageException(
                    "Failed to create vouchers table in H2 database. Cause: " + e.getMessage() + ". Suggestion: Delete the wallet/voucher files or rerun database migrations.", e);
        }
    }

    /**
     * Runs on the caller's connection and returns an empty list, never null, when the wallet has
     * no rows.
     */
    private List<StoredVoucher> loadVouchers(Connection conn, String walletId) throws SQLException {
        List<StoredVoucher> vouchers = new ArrayList<>();

        try (PreparedStatement stmt = conn.prepareStatement("""
                SELECT voucher_id, issuer_id, unit, face_value, face_decimals, expires_at, memo,
                       backing_strategy, issuance_ratio, merchant_metadata,
                       issuer_signature, issuer_public_key, issued_at, status, token, token_amount,
                       parent_contributions, original_face_value, original_token_amount
                FROM vouchers
                WHERE wallet_id = ?
                ORDER BY issued_at DESC
                """)) {

            stmt.setString(1, walletId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // getObject with Long.class keeps SQL NULL as null, whereas getLong would
                    // return 0. token_amount and the two original_* columns are read the same way.
                    Long expiresAt = rs.getObject("expires_at", Long.class);
                    int faceDecimals = rs.getInt("face_decimals");
                    BackingStrategy backingStrategy = parseBackingStrategy(rs.getString("backing_strategy"));
                    double issuanceRatio = rs.getDouble("issuance_ratio");
                    // getDouble returns 0 for SQL NULL, so NULL, zero and negative ratios all load
                    // as 1.0. For example, a stored -2.5 comes back as 1.0.
                    if (issuanceRatio <= 0) {
                        issuanceRatio = 1.0d;
                    }
                    Map<String, Object> merchantMetadata = parseMerchantMetadata(rs.getString("merchant_metadata"));
                    String token = rs.getString("token");
                    Long tokenAmount = rs.getObject("token_amount", Long.class);
                    List<ParentContribution> parentContributions = parseParentContributions(
                            rs.getString("parent_contributions"));
                    Long originalFaceValue = rs.getObject("original_face_value", Long.class);
                    Long originalTokenAmount = rs.getObject("original_token_amount", Long.class);
                    // issued_at is NOT NULL in the schema, so getTimestamp has a value to convert
                    // with toInstant.
                    StoredVoucher voucher = new StoredVoucher(
                            rs.getString("voucher_id"),
                            rs.getString("issuer_id"),
                            rs.getString("unit"),
                            rs.getLong("face_value"),
                            faceDecimals,
                            expiresAt,
                            rs.getString("memo"),
                            backingStrategy,
                            issuanceRatio,
                            merchantMetadata,
                            rs.getString("issuer_signature"),
                            rs.getString("issuer_public_key"),
                            rs.getTimestamp("issued_at").toInstant(),
                            rs.getString("status"),
                            token,
                            tokenAmount,
                            parentContributions,
                            originalFaceValue,
                            originalTokenAmount
                    );
                    vouchers.add(voucher);
                }
            }
        }

        return vouchers;
    }

    private BackingStrategy parseBackingStrategy(String value) {
        // NULL or blank values load as PROPORTIONAL rather than as the column default.
        if (value == null || value.isBlank()) {
            return BackingStrategy.PROPORTIONAL;
        }
        try {
            // Matching ignores case, so a stored "proportional" maps to PROPORTIONAL. Locale.ROOT
            // keeps the upper-casing independent of the JVM's default locale.
            return BackingStrategy.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // An unrecognized name is logged and loaded as PROPORTIONAL rather than failing the
            // whole load.
            log.warn("h2_storage_adapter unknown_backing_strategy strategy={} using_default=PROPORTIONAL", value);
            return BackingStrategy.PROPORTIONAL;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> parseMerchantMetadata(String json) {
        if (json == null || json.isBlank()) {
            return Collections.emptyMap();
        }
        try {
            // With the raw Map.class target, Jackson builds a plain map whose nested objects and
            // arrays also come back as maps and lists, which is why the unchecked cast is
            // suppressed.
            return mapper.readValue(json, Map.class);
        } catch (JsonProcessingException e) {
            log.warn("h2_storage_adapter merchant_metadata_parse_failed error={}", e.getMessage());
            // Unparseable JSON loads as an empty map with a warning, so one bad row does not block
            // loading the wallet.
            return Collections.emptyMap();
        }
    }

    /**
     * Must run inside the caller's transaction, as save arranges. Otherwise the delete commits on
     * its own before any insert runs.
     */
    private void saveVouchers(Connection conn, String walletId, List<StoredVoucher> vouchers) throws SQLException {
        // Delete existing vouchers for this wallet
        try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM vouchers WHERE wallet_id = ?")) {
            stmt.setString(1, walletId);
            // Clears every row for the wallet first, so vouchers missing from the new list are
            // removed and the list replaces the stored set entirely.
            stmt.executeUpdate();
        }

        // Insert new vouchers
        if (!vouchers.isEmpty()) {
            // One prepared statement is reused for all vouchers. Every parameter is set again on
            // each pass, so no value carries over from the previous voucher.
            try (PreparedStatement stmt = conn.prepareStatement("""
                    INSERT INTO vouchers (voucher_id, wallet_id, issuer_id, unit, face_value, face_decimals,
                                         expires_at, memo, backing_strategy, issuance_ratio,
                                         merchant_metadata, issuer_signature, issuer_public_key, issued_at, status,
                                         token, token_amount,
                                         parent_contributions, original_face_value, original_token_amount)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """)) {

                // voucher_id is the table's primary key across all wallets, so an id repeated in
                // the list, or one stored under another wallet, makes the batch fail and save roll
                // back.
                for (StoredVoucher voucher : vouchers) {
                    stmt.setString(1, voucher.voucherId());
                    stmt.setString(2, walletId);
                    stmt.setString(3, voucher.issuerId());
                    stmt.setString(4, voucher.unit());
                    stmt.setLong(5, voucher.faceValue());
                    stmt.setInt(6, voucher.faceDecimals());
                    // Nullable Long fields go through setNull with BIGINT, because unboxing a null
                    // for setLong would throw a NullPointerException.
                    if (voucher.expiresAt() != null) {
                        stmt.setLong(7, voucher.expiresAt());
                    } else {
                        stmt.setNull(7, java.sql.Types.BIGINT);
                    }
                    stmt.setString(8, voucher.memo());
                    // backingStrategy must be non-null, since name() is called on it directly.
                    stmt.setString(9, voucher.backingStrategy().name());
                    stmt.setDouble(10, voucher.issuanceRatio());
                    // A null or empty map is stored as NULL, which loadVouchers reads back as an
                    // empty map.
                    stmt.setString(11, serializeMerchantMetadata(voucher.merchantMetadata()));
                    stmt.setString(12, voucher.issuerSignature());
                    stmt.setString(13, voucher.issuerPublicKey());
                    // issuedAt must be non-null, both for Timestamp.from and for the column's NOT
                    // NULL constraint.
                    stmt.setTimestamp(14, Timestamp.from(voucher.issuedAt()));
                    stmt.setString(15, voucher.status());
                    stmt.setString(16, voucher.token());
                    if (voucher.tokenAmount() != null) {
                        stmt.setLong(17, voucher.tokenAmount());
                    } else {
                        stmt.setNull(17, java.sql.Types.BIGINT);
                    }
                    // An empty list is stored as NULL, which parseParentContributions reads back
                    // as List.of().
                    stmt.setString(18, serializeParentContributions(voucher.parentContributions()));
                    if (voucher.originalFaceValue() != null) {
                        stmt.setLong(19, voucher.originalFaceValue());
                    } else {
                        stmt.setNull(19, java.sql.Types.BIGINT);
                    }
                    if (voucher.originalTokenAmount() != null) {
                        stmt.setLong(20, voucher.originalTokenAmount());
                    } else {
                        stmt.setNull(20, java.sql.Types.BIGINT);
                    }

                    stmt.addBatch();
                }

                // The batch rows are not visible to other connections until save commits.
                stmt.executeBatch();
            }
        }
    }

    private String serializeMerchantMetadata(Map<String, Object> metadata) {
        if (metadata == null || metadata.isEmpty()) {
            // NULL is written instead of "{}", so an empty map and a missing map are stored the
            // same way.
            return null;
        }
        try {
            return mapper.writeValueAsString(metadata);
        } catch (JsonProcessingException e) {
            log.warn("h2_storage_adapter merchant_metadata_serialize_failed error={}", e.getMessage());
            // If serialization fails, the voucher is still saved with NULL metadata and a warning
            // is logged.
            return null;
        }
    }

    private List<ParentContribution> parseParentContributions(String json) {
        if (json == null || json.isBlank()) {
            return List.of();
        }
        try {
            // A collection type built from the type factory is needed because List.class alone
            // carries no element type, and Jackson would then return maps instead of
            // ParentContribution objects.
            return mapper.readValue(json,
                    mapper.getTypeFactory().constructCollectionType(List.class, ParentContribution.class));
        } catch (JsonProcessingException e) {
            log.warn("h2_storage_adapter parent_contributions_parse_failed error={}", e.getMessage());
            // Blank or unparseable JSON yields an immutable empty list, never null.
            return List.of();
        }
    }

    private String serializeParentContributions(List<ParentContribution> contributions) {
        if (contributions == null || contributions.isEmpty()) {
            // Returning NULL for an empty list keeps it symmetric with parseParentContributions,
            // which reads NULL back as an empty list.
            return null;
        }
        try {
            return mapper.writeValueAsString(contributions);
        } catch (JsonProcessingException e) {
            log.warn("h2_storage_adapter parent_contributions_serialize_failed error={}", e.getMessage());
            // If serialization fails, the voucher is saved with NULL contributions and a warning
            // is logged.
            return null;
        }
    }
}
