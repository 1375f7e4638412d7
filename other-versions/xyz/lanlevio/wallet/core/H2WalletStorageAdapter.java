/*
 * Persists a wallet's vouchers in a single H2 table named vouchers, keyed by voucher_id and
 * filtered by wallet_id, and rebuilds a WalletState around them on load. Every public operation
 * first obtains the current DataSource from the supplier, then makes sure the table, its added
 * columns and its indexes exist for that DataSource before running its own SQL. Save replaces all
 * of a wallet's rows inside one transaction by deleting them and batch-inserting the given list,
 * and load reads them back newest first. Merchant metadata and parent contributions are stored as
 * JSON text through one shared ObjectMapper, with empty values stored as SQL NULL.
 */
package xyz.lanlevio.wallet.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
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
 * H2 database implementation of WalletStorage.
 *
 * <p>This adapter handles C1 (vouchers) storage only. Saves are transactional.
 *
 * <h2>Logging Standards</h2>
 * <ul>
 *   <li>Database operations logged at DEBUG (start) and INFO (completion)</li>
 *   <li>SQL exceptions logged at ERROR with full stack traces</li>
 * </ul>
 *
 * <h2>Storage Format</h2>
 * <ul>
 *   <li>Tables: vouchers</li>
 *   <li>Auto-creates tables on first use</li>
 * </ul>
 *
 * @see WalletState
 */
public final class H2WalletStorageAdapter implements WalletStorage {

  private static final Logger log = LoggerFactory.getLogger(H2WalletStorageAdapter.class);
  /**
   * Shared by the metadata and parent-contribution JSON helpers, which only call its read and
   * write methods after construction.
   */
  private static final ObjectMapper mapper = new ObjectMapper();

  /**
   * Queried on every public call, so the adapter follows whatever DataSource the supplier
   * currently returns instead of holding one fixed instance.
   */
  private final Supplier<DataSource> dataSourceSupplier;
  private final Object schemaLock = new Object();
  /**
   * Holds the last DataSource whose schema setup finished and is compared by identity, so
   * alternating between DataSources A and B reruns the setup on every switch: the sequence A, B, A
   * runs it three times.
   */
  private final AtomicReference<DataSource> initializedDataSource = new AtomicReference<>();

  /**
   * Create H2 storage adapter with an already-configured DataSource.
   *
   * @param dataSource pre-configured H2 DataSource
   */
  public H2WalletStorageAdapter(DataSource dataSource) {
    // Wraps the fixed DataSource in a supplier that returns it on every call; a null argument is
    // only detected later, when currentDataSource throws.
    this(() -> dataSource);
  }

  public H2WalletStorageAdapter(Supplier<DataSource> dataSourceSupplier) {
    this.dataSourceSupplier = Objects.requireNonNull(dataSourceSupplier, "dataSourceSupplier");
  }

  private DataSource currentDataSource() {
    // A null result is turned into WalletStorageException here, so no caller passes null on to
    // getConnection and all callers share one error path.
    DataSource dataSource = dataSourceSupplier.get();
    if (dataSource == null) {
      throw new WalletStorageException(
          "Failed to obtain wallet datasource. Reason: DataSource not initialized. Suggestion: Re-run the wallet command after wallet initialization completes.",
          new IllegalStateException("Wallet DataSource not initialized"));
    }
    return dataSource;
  }

  /**
   * Double-checked: the first read skips the lock once this DataSource is set up, and the second
   * read under schemaLock stops two threads from both running the DDL for the same new DataSource.
   */
  private void ensureSchemaInitialized(DataSource dataSource) {
    DataSource initialized = initializedDataSource.get();
    // The non-null check keeps the initial empty reference from counting as already set up.
    if (initialized == dataSource && initialized != null) {
      return;
    }

    synchronized (schemaLock) {
      initialized = initializedDataSource.get();
      if (initialized == dataSource && initialized != null) {
        return;
      }
      ensureVouchersTable(dataSource);
      // Recorded only after ensureVouchersTable returns; if it throws, the reference keeps its old
      // value and the next call tries the setup again.
      initializedDataSource.set(dataSource);
    }
  }

  @Override
  public Optional<WalletState> load(String walletId) {
    log.debug("h2_storage_adapter loading wallet_id={}", walletId);
    DataSource dataSource = currentDataSource();
    ensureSchemaInitialized(dataSource);

    try (Connection conn = dataSource.getConnection()) {
      List<StoredVoucher> vouchers = loadVouchers(conn, walletId);

      log.info("h2_storage_adapter loaded wallet_id={} vouchers={}", walletId, vouchers.size());

      // Create minimal WalletState with only C1 data. C2/C3 are deprecated.
      SchemaVersion v1_0 = SchemaVersion.V1_0;
      // All five schema version slots are fixed to V1_0 because no schema information is stored in
      // the table.
      WalletSchemaMetadata schema =
          new WalletSchemaMetadata(v1_0, v1_0, v1_0, List.of(v1_0), List.of(v1_0));

      // The timestamp is the load time rather than a stored value, and every field except the
      // vouchers is empty or null.
      WalletState state =
          new WalletState(
              schema,
              Instant.now(),
              List.of(), // blindingMaterials (C2 - deprecated)
              List.of(), // nuts20Keys (C2 - deprecated)
              List.of(), // hdaConfigs (C3 - deprecated)
              null, // quoteBatch (C3 - deprecated)
              null, // deterministicCounter (C3 - deprecated)
              null, // lastBackup
              vouchers, // vouchers (C1)
              null // checksum
              );

      return Optional.of(state);
    } catch (SQLException e) {
      log.error("h2_storage_adapter load_failed wallet_id={} error={}", walletId, e.getMessage(), e);
      throw new WalletStorageException(
          "Failed to load wallet state from H2 database. Cause: "
              + e.getMessage()
              + ". Suggestion: Retry the command or rerun `wallet init` to refresh the database state.",
          e);
    }
  }

  @Override
  public void save(String walletId, WalletState state) {
    log.debug("h2_storage_adapter saving wallet_id={} vouchers={}", walletId, state.vouchers().size());
    DataSource dataSource = currentDataSource();
    ensureSchemaInitialized(dataSource);

    try (Connection conn = dataSource.getConnection()) {
      // Without this the delete in saveVouchers would commit on its own, and a failed insert would
      // leave the wallet with no vouchers.
      conn.setAutoCommit(false);

      try {
        saveVouchers(conn, walletId, state.vouchers());

        conn.commit();
        log.info("h2_storage_adapter saved wallet_id={} vouchers={}", walletId, state.vouchers().size());
      } catch (SQLException | RuntimeException e) {
        try {
          conn.rollback();
        } catch (SQLException rollbackError) {
          // Rollback failed; the original exception is rethrown
        }
        // Rethrows the original exception; a rollback error is swallowed so it cannot replace the
        // cause.
        throw e;
      } finally {
        // Restores auto-commit before the connection is closed, so a pooled connection is not
        // handed on in manual-commit mode.
        try {
          conn.setAutoCommit(true);
        } catch (SQLException e) {
          // Ignore
        }
      }
    } catch (SQLException e) {
      log.error("h2_storage_adapter save_failed wallet_id={} error={}", walletId, e.getMessage(), e);
      throw new WalletStorageException(
          "Failed to save wallet state to H2 database. Cause: "
              + e.getMessage()
              + ". Suggestion: Retry the command or run `wallet status` to verify database health.",
          e);
    }
  }

  @Override
  public boolean delete(String walletId) {
    log.debug("h2_storage_adapter deleting wallet_id={}", walletId);
    DataSource dataSource = currentDataSource();
    ensureSchemaInitialized(dataSource);

    try (Connection conn = dataSource.getConnection();
         PreparedStatement stmt =
             conn.prepareStatement("DELETE FROM vouchers WHERE wallet_id = ?")) {
      stmt.setString(1, walletId);
      int deleted = stmt.executeUpdate();
      log.info("h2_storage_adapter deleted wallet_id={} vouchers_deleted={}", walletId, deleted);
      return deleted > 0;
    } catch (SQLException e) {
      log.error("h2_storage_adapter delete_failed wallet_id={} error={}", walletId, e.getMessage(), e);
      throw new WalletStorageException(
          "Failed to delete wallet state from H2 database. Cause: "
              + e.getMessage()
              + ". Suggestion: Retry the command or inspect the voucher table for locks.",
          e);
    }
  }

  @Override
  public boolean exists(String walletId) {
    DataSource dataSource = currentDataSource();
    ensureSchemaInitialized(dataSource);

    try (Connection conn = dataSource.getConnection();
         PreparedStatement stmt =
             conn.prepareStatement("SELECT COUNT(*) FROM vouchers WHERE wallet_id = ?")) {
      stmt.setString(1, walletId);
      try (ResultSet rs = stmt.executeQuery()) {
        if (rs.next()) {
          return rs.getInt(1) > 0;
        }
        return false;
      }
    } catch (SQLException e) {
      log.error("h2_storage_adapter exists_check_failed wallet_id={} error={}", walletId, e.getMessage(), e);
      return true; // Assume exists on error
    }
  }

  @Override
  public String getStorageInfo() {
    return "H2[vouchers]";
  }

  /**
   * The CREATE statement covers columns up to token_amount, so the three parent-tracking columns
   * come only from the ALTER statements, on new and older databases alike.
   */
  private void ensureVouchersTable(DataSource dataSource) {
    try (Connection conn = dataSource.getConnection();
         Statement stmt = conn.createStatement()) {

      String createTableSQL = """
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
          """;
      stmt.execute(createTableSQL);

      // Migrate existing databases - add new columns if they don't exist
      try {
        // The ALTERs run in order inside one try; the first one that fails ends the group, and its
        // error is logged at DEBUG rather than thrown, so the setup still counts as done.
        stmt.execute("ALTER TABLE vouchers ADD COLUMN IF NOT EXISTS face_decimals INT NOT NULL DEFAULT 0");
        stmt.execute("ALTER TABLE vouchers ADD COLUMN IF NOT EXISTS backing_strategy VARCHAR(50) NOT NULL DEFAULT 'MINIMAL'");
        stmt.execute("ALTER TABLE vouchers ADD COLUMN IF NOT EXISTS issuance_ratio DOUBLE PRECISION NOT NULL DEFAULT 1.0");
        stmt.execute("ALTER TABLE vouchers ADD COLUMN IF NOT EXISTS merchant_metadata TEXT");
        stmt.execute("ALTER TABLE vouchers ADD COLUMN IF NOT EXISTS token TEXT");
        stmt.execute("ALTER TABLE vouchers ADD COLUMN IF NOT EXISTS token_amount BIGINT");
        // Parent voucher tracking columns
        stmt.execute("ALTER TABLE vouchers ADD COLUMN IF NOT EXISTS parent_contributions TEXT");
        stmt.execute("ALTER TABLE vouchers ADD COLUMN IF NOT EXISTS original_face_value BIGINT");
        stmt.execute("ALTER TABLE vouchers ADD COLUMN IF NOT EXISTS original_token_amount BIGINT");
      } catch (SQLException e) {
        // Migration failed; skip and continue
        log.debug("h2_storage_adapter column_migration_skipped reason={}", e.getMessage());
      }

      // The wallet_id index serves the WHERE clause of every load, save, delete and exists query.
      stmt.execute("CREATE INDEX IF NOT EXISTS idx_vouchers_wallet_id ON vouchers(wallet_id)");
      stmt.execute("CREATE INDEX IF NOT EXISTS idx_vouchers_status ON vouchers(status)");

      log.debug("h2_storage_adapter vouchers_table_ensured");
    } catch (SQLException e) {
      log.error("h2_storage_adapter table_creation_failed error={}", e.getMessage(), e);
      throw new WalletStorageException(
          "Failed to create vouchers table in H2 database. Cause: "
              + e.getMessage()
              + ". Suggestion: Delete the wallet/voucher files or rerun database migrations.",
          e);
    }
  }

  /**
   * Rows come back with the newest issued_at first, and each column is mapped to the StoredVoucher
   * argument in the order shown, with defaults applied for NULL or invalid stored values.
   */
  private List<StoredVoucher> loadVouchers(Connection conn, String walletId) throws SQLException {
    List<StoredVoucher> vouchers = new ArrayList<>();
    String sql =
        "SELECT voucher_id, issuer_id, unit, face_value, face_decimals, expires_at, memo, "
            + "backing_strategy, issuance_ratio, merchant_metadata, "
            + "issuer_signature, issuer_public_key, issued_at, status, token, token_amount, "
            + "parent_contributions, original_face_value, original_token_amount "
            + "FROM vouchers WHERE wallet_id = ? ORDER BY issued_at DESC";

    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setString(1, walletId);

      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          // getObject with Long.class keeps SQL NULL as null, whereas getLong would turn it into
          // 0; the same pattern is used for the other nullable BIGINT columns.
          Long expiresAt = rs.getObject("expires_at", Long.class);
          // getInt returns 0 for NULL, matching the column default of 0.
          int faceDecimals = rs.getInt("face_decimals");

          // Parse backing strategy with null safety
          String backingStrategyStr = rs.getString("backing_strategy");
          BackingStrategy backingStrategy = parseBackingStrategy(backingStrategyStr);

          // Fall back to 1.0 for non-positive issuance ratios
          double issuanceRatio = rs.getDouble("issuance_ratio");
          // A stored ratio of 0 or -2.5, or a NULL that getDouble reads as 0, is replaced by 1.0,
          // the column default.
          if (issuanceRatio <= 0) {
            issuanceRatio = 1.0;
          }

          // Parse merchant metadata JSON string back to Map
          String metadataJson = rs.getString("merchant_metadata");
          Map<String, Object> merchantMetadata = parseMerchantMetadata(metadataJson);

          String token = rs.getString("token");
          Long tokenAmount = rs.getObject("token_amount", Long.class);

          // Read parent contribution fields
          String contributionsJson = rs.getString("parent_contributions");
          List<ParentContribution> parentContributions = parseParentContributions(contributionsJson);
          Long originalFaceValue = rs.getObject("original_face_value", Long.class);
          Long originalTokenAmount = rs.getObject("original_token_amount", Long.class);

          StoredVoucher voucher =
              new StoredVoucher(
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
                  originalTokenAmount);
          vouchers.add(voucher);
        }
      }
    }

    return vouchers;
  }

  /**
   * Parse backing strategy string safely.
   *
   * @param value the backing strategy string
   * @return the parsed BackingStrategy, or MINIMAL for unknown/null values
   */
  private BackingStrategy parseBackingStrategy(String value) {
    // Uppercasing with Locale.ROOT makes the match case-insensitive and independent of the default
    // locale, so "minimal" maps to MINIMAL; save writes name(), so values written by this class
    // read back unchanged.
    if (value == null || value.isBlank()) {
      return BackingStrategy.MINIMAL;
    }
    try {
      return BackingStrategy.valueOf(value.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      log.warn("h2_storage_adapter unknown_backing_strategy strategy={} using_default=MINIMAL", value);
      return BackingStrategy.MINIMAL;
    }
  }

  /**
   * Deserializes into a raw Map, so nested values come back as Jackson's default types such as
   * maps, lists, strings and numbers; unparseable JSON is logged and yields an empty map instead
   * of failing the load.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> parseMerchantMetadata(String json) {
    if (json == null || json.isBlank()) {
      return Collections.emptyMap();
    }
    try {
      return mapper.readValue(json, Map.class);
    } catch (JsonProcessingException e) {
      log.warn("h2_storage_adapter merchant_metadata_parse_failed error={}", e.getMessage());
      return Collections.emptyMap();
    }
  }

  /**
   * Runs inside the caller's transaction and does not commit; with an empty list only the delete
   * runs, which clears the wallet.
   */
  private void saveVouchers(Connection conn, String walletId, List<StoredVoucher> vouchers)
      throws SQLException {

    try (PreparedStatement stmt =
        conn.prepareStatement("DELETE FROM vouchers WHERE wallet_id = ?")) {
      stmt.setString(1, walletId);
      stmt.executeUpdate();
    }

    if (!vouchers.isEmpty()) {
      // Placeholder positions 1 to 20 follow this column order, and the setters below must keep
      // the same numbering.
      String insertSQL =
          "INSERT INTO vouchers (voucher_id, wallet_id, issuer_id, unit, face_value, face_decimals, "
              + "expires_at, memo, backing_strategy, issuance_ratio, merchant_metadata, "
              + "issuer_signature, issuer_public_key, issued_at, status, token, token_amount, "
              + "parent_contributions, original_face_value, original_token_amount) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

      try (PreparedStatement stmt = conn.prepareStatement(insertSQL)) {
        for (StoredVoucher voucher : vouchers) {
          stmt.setString(1, voucher.voucherId());
          stmt.setString(2, walletId);
          stmt.setString(3, voucher.issuerId());
          stmt.setString(4, voucher.unit());
          stmt.setLong(5, voucher.faceValue());
          stmt.setInt(6, voucher.faceDecimals());
          // setLong takes a primitive, so passing a null Long would throw on unboxing; NULL is
          // bound explicitly with the BIGINT type instead.
          if (voucher.expiresAt() != null) {
            stmt.setLong(7, voucher.expiresAt());
          } else {
            stmt.setNull(7, Types.BIGINT);
          }
          stmt.setString(8, voucher.memo());
          // Stored by enum name so that valueOf in parseBackingStrategy reads it back.
          stmt.setString(9, voucher.backingStrategy().name());
          stmt.setDouble(10, voucher.issuanceRatio());

          // Serialize merchant metadata to JSON string
          String metadataJson = serializeMerchantMetadata(voucher.merchantMetadata());
          stmt.setString(11, metadataJson);

          stmt.setString(12, voucher.issuerSignature());
          stmt.setString(13, voucher.issuerPublicKey());
          // issuedAt has to be non-null here, since Timestamp.from dereferences it and issued_at
          // is declared NOT NULL.
          stmt.setTimestamp(14, Timestamp.from(voucher.issuedAt()));
          stmt.setString(15, voucher.status());
          stmt.setString(16, voucher.token());
          if (voucher.tokenAmount() != null) {
            stmt.setLong(17, voucher.tokenAmount());
          } else {
            stmt.setNull(17, Types.BIGINT);
          }

          // Persist parent contribution fields
          stmt.setString(18, serializeParentContributions(voucher.parentContributions()));
          if (voucher.originalFaceValue() != null) {
            stmt.setLong(19, voucher.originalFaceValue());
          } else {
            stmt.setNull(19, Types.BIGINT);
          }
          if (voucher.originalTokenAmount() != null) {
            stmt.setLong(20, voucher.originalTokenAmount());
          } else {
            stmt.setNull(20, Types.BIGINT);
          }

          stmt.addBatch();
        }
        // voucher_id alone is the primary key, so an id already present, even under another
        // wallet, makes the batch fail and save rolls back the whole transaction.
        stmt.executeBatch();
      }
    }
  }

  /**
   * A null or empty map becomes SQL NULL, which parseMerchantMetadata reads back as an empty map;
   * a serialization error also stores NULL and lets the save continue.
   */
  private String serializeMerchantMetadata(Map<String, Object> metadata) {
    if (metadata == null || metadata.isEmpty()) {
      return null;
    }
    try {
      return mapper.writeValueAsString(metadata);
    } catch (JsonProcessingException e) {
      log.warn("h2_storage_adapter merchant_metadata_serialize_failed error={}", e.getMessage());
      return null;
    }
  }

  /**
   * Parse parent contributions from JSON string.
   *
   * @param json the JSON string
   * @return list of parent contributions, or empty list if null/invalid
   */
  private List<ParentContribution> parseParentContributions(String json) {
    // Uses a collection type of ParentContribution so elements are bound to that class rather than
    // to plain maps; NULL, blank or invalid JSON yields an empty immutable list.
    if (json == null || json.isBlank()) {
      return List.of();
    }
    try {
      return mapper.readValue(json,
          mapper.getTypeFactory().constructCollectionType(List.class, ParentContribution.class));
    } catch (JsonProcessingException e) {
      log.warn("h2_storage_adapter parent_contributions_parse_failed error={}", e.getMessage());
      return List.of();
    }
  }

  /**
   * Serialize parent contributions to JSON string.
   *
   * @param contributions the list of parent contributions
   * @return JSON string, or null if empty/invalid
   */
  private String serializeParentContributions(List<ParentContribution> contributions) {
    // Null and empty lists are both stored as NULL and read back as an empty list, so the two are
    // not told apart after a round trip; a serialization error also stores NULL.
    if (contributions == null || contributions.isEmpty()) {
      return null;
    }
    try {
      return mapper.writeValueAsString(contributions);
    } catch (JsonProcessingException e) {
      log.warn("h2_storage_adapter parent_contributions_serialize_failed error={}", e.getMessage());
      return null;
    }
  }

}
