/*
 * Loads and saves wallet aggregates whose version counter lives in a wallet_metadata row keyed by
 * wallet id, mint URL and unit, while proofs go through ProofRepository. loadOrCreate creates the
 * table if needed and reads or inserts the row at version 0 in one transaction. It then builds the
 * aggregate and fills it with proofs listed outside that transaction. save bumps the version with
 * a compare-and-set UPDATE and persists new proofs on the same connection, so both commit or roll
 * back together, and the in-memory version is raised only after the commit. SQL failures from
 * either path are logged with their SQL state and rethrown as WalletStorageException.
 */
package xyz.lanlevio.wallet.core.domain;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.WalletStorageException;
import xyz.lanlevio.wallet.core.db.ProofRepository;
import xyz.lanlevio.wallet.core.proof.NewProof;
import xyz.lanlevio.wallet.core.proof.ProofRecord;

/**
 * An aggregate returned by loadOrCreate carries the version that save later uses as its expected
 * value, so the two calls work as a read-then-conditional-write pair.
 */
public class WalletAggregateRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(WalletAggregateRepository.class);

    private final DataSource dataSource;
    private final ProofRepository proofRepository;

    public WalletAggregateRepository(DataSource dataSource, ProofRepository proofRepository) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        this.proofRepository = Objects.requireNonNull(proofRepository, "proofRepository");
    }

    public WalletAggregate loadOrCreate(String walletId, String mintUrl, String unit) {
        LOGGER.debug("wallet_aggregate_repository load_attempt wallet_id={} mint={} unit={}",
                walletId, mintUrl, unit);
        try (Connection conn = dataSource.getConnection()) {
            // Auto-commit is off so the table check, lookup and possible insert commit together at
            // the single commit below.
            conn.setAutoCommit(false);
            try {
                // The CREATE TABLE IF NOT EXISTS runs on every load, so a fresh database needs no
                // separate setup step.
                ensureMetadataTable(conn);
                Optional<WalletMetadata> metadata = loadMetadata(conn, walletId, mintUrl, unit);
                long version;
                if (metadata.isEmpty()) {
                    // A missing row is created with version 0; the returned 0 mirrors the literal
                    // in the INSERT rather than being read back.
                    version = insertMetadata(conn, walletId, mintUrl, unit);
                    LOGGER.info("wallet_aggregate_repository created wallet_id={} mint={} unit={} version={}",
                            walletId, mintUrl, unit, version);
                } else {
                    version = metadata.get().version();
                    LOGGER.debug("wallet_aggregate_repository loaded wallet_id={} mint={} unit={} version={}",
                            walletId, mintUrl, unit, version);
                }
                // Only the metadata work is committed here; the proof listing below goes through
                // ProofRepository without this connection, so it is not part of this transaction.
                conn.commit();

                WalletAggregate aggregate = new WalletAggregate(walletId, mintUrl, unit, version);
                // Proofs are selected by unit and mint URL; the wallet id is not passed.
                List<ProofRecord> proofs = proofRepository.listProofs(unit, mintUrl);
                aggregate.loadProofs(proofs);
                LOGGER.debug("wallet_aggregate_repository load_success wallet_id={} proof_count={}",
                        walletId, proofs.size());
                return aggregate;
            } catch (SQLException e) {
                try {
                    conn.rollback();
                } catch (SQLException ignored) {
                    // Keep the original exception
                }
                // The rethrown exception reaches the outer catch, which logs it and wraps it in
                // WalletStorageException.
                throw e;
            } finally {
                try {
                    conn.setAutoCommit(true);
                } catch (SQLException ignored) {
                    // Best effort reset before the connection is closed
                }
            }
        } catch (SQLException e) {
            LOGGER.error("wallet_aggregate_repository load_failed wallet_id={} mint={} unit={} sql_state={} error={}",
                    walletId, mintUrl, unit, safeSqlState(e), e.getMessage(), e);
            throw new WalletStorageException("Failed to load wallet aggregate. "
                    + "Database operation failed: " + e.getMessage()
                    + ". Suggestion: Verify database connectivity and credentials, then retry the operation.", e);
        }
    }

    public void save(WalletAggregate aggregate, List<NewProof> newProofs) {
        LOGGER.debug("wallet_aggregate_repository save_attempt wallet_id={} version={} new_proofs={}",
                aggregate.getWalletId(), aggregate.getVersion(), newProofs.size());
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                // Example: an aggregate loaded at version 3 issues SET version = 4 WHERE version =
                // 3; if another save has already moved the row to 4, no row matches and updated is
                // 0.
                long currentVersion = aggregate.getVersion();
                long newVersion = currentVersion + 1;
                int updated = updateVersion(conn, aggregate.getWalletId(), aggregate.getMintUrl(),
                        aggregate.getUnit(), currentVersion, newVersion);
                if (updated == 0) {
                    // OptimisticLockException is unchecked, so it bypasses both SQLException
                    // handlers and reaches the caller unwrapped.
                    throw new OptimisticLockException(
                            String.format("Optimistic lock failure for wallet %s (mint=%s, unit=%s, version=%d)",
                                    aggregate.getWalletId(), aggregate.getMintUrl(), aggregate.getUnit(), currentVersion));
                }

                if (!newProofs.isEmpty()) {
                    // Proofs are written on the same connection, so a rollback after a failure
                    // here also undoes the version bump.
                    proofRepository.persistProofs(conn, aggregate.getMintUrl(), aggregate.getUnit(), newProofs);
                }

                conn.commit();
                // Incrementing only after the commit keeps the in-memory version equal to the
                // stored one; a failed save leaves it at the old value.
                aggregate.incrementVersion();
                LOGGER.info("wallet_aggregate_repository save_success wallet_id={} version={} new_proofs={}",
                        aggregate.getWalletId(), newVersion, newProofs.size());
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            LOGGER.error("wallet_aggregate_repository save_failed wallet_id={} version={} sql_state={} error={}",
                    aggregate.getWalletId(), aggregate.getVersion(), safeSqlState(e), e.getMessage(), e);
            throw new WalletStorageException("Failed to save wallet aggregate. "
                    + "Database operation failed: " + e.getMessage()
                    + ". Suggestion: Verify database connectivity and credentials, then retry the operation.", e);
        }
    }

    /**
     * Delegates to ProofRepository without touching the version row or opening a transaction; the
     * aggregate only supplies the wallet id for logs.
     */
    public void markProofsSpent(WalletAggregate aggregate, List<ProofRecord> proofs) {
        LOGGER.debug("wallet_aggregate_repository mark_spent_attempt wallet_id={} proof_count={}",
                aggregate.getWalletId(), proofs.size());
        try {
            proofRepository.markProofsAsSpent(proofs);
            LOGGER.info("wallet_aggregate_repository mark_spent_success wallet_id={} proof_count={}",
                    aggregate.getWalletId(), proofs.size());
        } catch (WalletStorageException e) {
            LOGGER.error("wallet_aggregate_repository mark_spent_failed wallet_id={} proof_count={} error={}",
                    aggregate.getWalletId(), proofs.size(), e.getMessage(), e);
            throw e;
        }
    }

    /**
     * The composite primary key allows one version row per wallet, mint and unit; version defaults
     * to 0 and both timestamps are filled by the database.
     */
    private void ensureMetadataTable(Connection conn) throws SQLException {
        String ddl = """
                CREATE TABLE IF NOT EXISTS wallet_metadata (
                    wallet_id VARCHAR(255) NOT NULL,
                    mint_url VARCHAR(1024) NOT NULL,
                    unit VARCHAR(64) NOT NULL,
                    version BIGINT NOT NULL DEFAULT 0,
                    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                    updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                    PRIMARY KEY (wallet_id, mint_url, unit)
                )
                """;
        try (PreparedStatement stmt = conn.prepareStatement(ddl)) {
            stmt.execute();
        }
    }

    /**
     * Returns empty when no row matches; only the version column is read, and the other record
     * fields echo the arguments.
     */
    private Optional<WalletMetadata> loadMetadata(Connection conn, String walletId, String mintUrl, String unit) throws SQLException {
        String sql = "SELECT version FROM wallet_metadata WHERE wallet_id=? AND mint_url=? AND unit=?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, walletId);
            stmt.setString(2, mintUrl);
            stmt.setString(3, unit);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(new WalletMetadata(walletId, mintUrl, unit, rs.getLong("version")));
                }
            }
        }
        return Optional.empty();
    }

    private long insertMetadata(Connection conn, String walletId, String mintUrl, String unit) throws SQLException {
        String sql = "INSERT INTO wallet_metadata (wallet_id, mint_url, unit, version) VALUES (?, ?, ?, 0)";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, walletId);
            stmt.setString(2, mintUrl);
            stmt.setString(3, unit);
            stmt.executeUpdate();
            return 0L;
        }
    }

    /**
     * Returns the affected row count: 1 when the row exists with expectedVersion, 0 when the
     * version has moved on or the row is absent.
     */
    private int updateVersion(Connection conn, String walletId, String mintUrl, String unit,
                              long expectedVersion, long newVersion) throws SQLException {
        String sql = "UPDATE wallet_metadata\n" +
                "SET version = ?, updated_at = CURRENT_TIMESTAMP\n" +
                "WHERE wallet_id = ? AND mint_url = ? AND unit = ? AND version = ?\n";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, newVersion);
            stmt.setString(2, walletId);
            stmt.setString(3, mintUrl);
            stmt.setString(4, unit);
            stmt.setLong(5, expectedVersion);
            return stmt.executeUpdate();
        }
    }

    /**
     * getSQLState may return null, so logs show n/a instead.
     */
    private static String safeSqlState(SQLException e) {
        String sqlState = e.getSQLState();
        return sqlState == null ? "n/a" : sqlState;
    }

    /**
     * Result of loadMetadata; loadOrCreate uses only its version.
     */
    private record WalletMetadata(String walletId, String mintUrl, String unit, long version) {
    }

    /**
     * Signals that the stored version no longer equals the aggregate's, meaning the row changed
     * after the aggregate was loaded.
     */
    public static class OptimisticLockException extends RuntimeException {
        public OptimisticLockException(String message) {
            super(message);
        }
    }
}
