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
 * Repository for persisting and loading WalletAggregate instances.
 *
 * <p>This repository:
 * <ul>
 *   <li>Loads proofs from {@link ProofRepository} into aggregates</li>
 *   <li>Persists aggregate state changes back to storage</li>
 *   <li>Implements optimistic locking via version numbers</li>
 * </ul>
 *
 * <p><strong>Transaction Boundaries:</strong></p>
 * <ul>
 *   <li>{@link #loadOrCreate(String, String, String)}: Transaction for wallet metadata, proofs loaded afterwards</li>
 *   <li>{@link #save(WalletAggregate, List)}: Full transaction (version increment + persist proofs)</li>
 * </ul>
 */
public class WalletAggregateRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(WalletAggregateRepository.class);

    private final DataSource dataSource;
    private final ProofRepository proofRepository;

    /**
     * Create a new wallet aggregate repository.
     *
     * @param dataSource JDBC data source
     * @param proofRepository proof repository
     */
    public WalletAggregateRepository(DataSource dataSource, ProofRepository proofRepository) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        this.proofRepository = Objects.requireNonNull(proofRepository, "proofRepository");
    }

    /**
     * Load or create a wallet aggregate for the given context.
     *
     * <p>If the wallet doesn't exist, creates a new aggregate with version 0.
     * If it exists, loads the current proofs and version.
     *
     * @param walletId wallet identifier
     * @param mintUrl mint URL
     * @param unit currency unit
     * @return wallet aggregate with loaded proofs
     * @throws WalletStorageException if database operation fails
     */
    public WalletAggregate loadOrCreate(String walletId, String mintUrl, String unit) {
        LOGGER.debug("wallet_aggregate_repository load_attempt wallet_id={} mint={} unit={}",
                walletId, mintUrl, unit);
        // Load or create wallet in a single transaction
        try (Connection conn = dataSource.getConnection()) {
            // The metadata lookup and any insert happen in one transaction, so a failure rolls
            // back a half-created row.
            conn.setAutoCommit(false);
            try {
                // Ensure wallet_metadata table exists
                ensureMetadataTable(conn);

                // Load or create wallet metadata
                Optional<WalletMetadata> metadata = loadMetadata(conn, walletId, mintUrl, unit);
                long version;

                if (metadata.isEmpty()) {
                    // Create new wallet with version 0
                    version = insertMetadata(conn, walletId, mintUrl, unit);
                    LOGGER.info("wallet_aggregate_repository created wallet_id={} mint={} unit={} version={}",
                            walletId, mintUrl, unit, version);
                } else {
                    // Load existing version
                    version = metadata.get().version();
                    LOGGER.debug("wallet_aggregate_repository loaded wallet_id={} mint={} unit={} version={}",
                            walletId, mintUrl, unit, version);
                }

                // Commit metadata transaction
                conn.commit();

                // Create aggregate
                WalletAggregate aggregate = new WalletAggregate(walletId, mintUrl, unit, version);

                // Load proofs from repository
                List<ProofRecord> proofs = proofRepository.listProofs(unit, mintUrl);
                aggregate.loadProofs(proofs);
                LOGGER.debug("wallet_aggregate_repository load_success wallet_id={} proof_count={}",
                        walletId, proofs.size());

                return aggregate;
            } catch (SQLException e) {
                try {
                    // A rollback failure is swallowed so that the original SQLException is the one
                    // reported.
                    conn.rollback();
                } catch (SQLException rollbackError) {
                    // Ignore
                }
                throw e;
            } finally {
                try {
                    // Autocommit is restored before the connection is closed, which matters when
                    // the data source pools connections.
                    conn.setAutoCommit(true);
                } catch (SQLException e) {
                    // Ignore cleanup errors
                }
            }
        } catch (SQLException e) {
            LOGGER.error("wallet_aggregate_repository load_failed wallet_id={} mint={} unit={} sql_state={} error={}",
                    walletId, mintUrl, unit, safeSqlState(e), e.getMessage(), e);
            throw new WalletStorageException(
                    "Failed to load wallet aggregate. Database operation failed: " + e.getMessage() +
                            ". Suggestion: Verify database connectivity and credentials, then retry the operation.",
                    e
            );
        }
    }

    /**
     * Save wallet aggregate state to storage.
     *
     * <p>Performs a single transaction for:
     * <ul>
     *   <li>Version increment (optimistic lock check)</li>
     *   <li>Proof persistence</li>
     * </ul>
     *
     * <p>Domain events are NOT published here - they must be collected from
     * the aggregate and published separately to the event store.
     *
     * @param aggregate wallet aggregate to save
     * @param newProofs new proofs to persist (empty for reserve/commit/cancel operations)
     * @throws WalletStorageException if database operation fails
     * @throws OptimisticLockException if version conflict detected
     */
    public void save(WalletAggregate aggregate, List<NewProof> newProofs) {
        LOGGER.debug("wallet_aggregate_repository save_attempt wallet_id={} version={} new_proofs={}",
                aggregate.getWalletId(), aggregate.getVersion(), newProofs.size());
        // Save in a single transaction
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                // Increment version and check for conflicts
                long currentVersion = aggregate.getVersion();
                long newVersion = currentVersion + 1;

                // The compare-and-set on version doubles as the lock. Zero rows means another save
                // won, or the metadata row does not exist.
                int updated = updateVersion(conn, aggregate.getWalletId(),
                        aggregate.getMintUrl(), aggregate.getUnit(),
                        currentVersion, newVersion);

                if (updated == 0) {
                    // Optimistic lock failure
                    throw new OptimisticLockException(
                            String.format("Optimistic lock failure for wallet %s (mint=%s, unit=%s, version=%d)",
                                    aggregate.getWalletId(), aggregate.getMintUrl(), aggregate.getUnit(), currentVersion)
                    );
                }

                // Persist new proofs
                if (!newProofs.isEmpty()) {
                    // The proofs use the same connection, so they commit or roll back together
                    // with the version bump.
                    proofRepository.persistProofs(conn, aggregate.getMintUrl(), aggregate.getUnit(), newProofs);
                }

                // Commit proof transaction
                conn.commit();

                // Increment aggregate version
                aggregate.incrementVersion();

                LOGGER.info("wallet_aggregate_repository save_success wallet_id={} version={} new_proofs={}",
                        aggregate.getWalletId(), newVersion, newProofs.size());

            } catch (SQLException e) {
                // If the rollback itself throws, that error replaces the original one in the outer
                // catch.
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            LOGGER.error("wallet_aggregate_repository save_failed wallet_id={} version={} sql_state={} error={}",
                    aggregate.getWalletId(), aggregate.getVersion(), safeSqlState(e), e.getMessage(), e);
            throw new WalletStorageException(
                    "Failed to save wallet aggregate. Database operation failed: " + e.getMessage() +
                            ". Suggestion: Verify database connectivity and credentials, then retry the operation.",
                    e
            );
        }
    }

    /**
     * Mark proofs as spent in the repository.
     *
     * <p>This should be called after a reservation is committed.
     * This is separate from save() to allow marking proofs after the aggregate
     * has updated its internal state.
     *
     * @param aggregate wallet aggregate (for context)
     * @param spentProofs proofs to mark as spent
     * @throws WalletStorageException if database operation fails
     */
    public void markProofsSpent(WalletAggregate aggregate, List<ProofRecord> spentProofs) {
        LOGGER.debug("wallet_aggregate_repository mark_spent_attempt wallet_id={} proof_count={}",
                aggregate.getWalletId(), spentProofs.size());
        try {
            // This runs outside save's transaction and does not touch the version, so it is not
            // covered by the optimistic lock.
            proofRepository.markProofsAsSpent(spentProofs);
            LOGGER.info("wallet_aggregate_repository mark_spent_success wallet_id={} proof_count={}",
                    aggregate.getWalletId(), spentProofs.size());
        } catch (WalletStorageException e) {
            LOGGER.error("wallet_aggregate_repository mark_spent_failed wallet_id={} proof_count={} error={}",
                    aggregate.getWalletId(), spentProofs.size(), e.getMessage(), e);
            // The exception is already a WalletStorageException, so it is rethrown without
            // wrapping after logging.
            throw e; // Re-throw as-is
        }
    }

    // Helper records and methods

    private record WalletMetadata(String walletId, String mintUrl, String unit, long version) {}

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

    private Optional<WalletMetadata> loadMetadata(Connection conn, String walletId,
                                                   String mintUrl, String unit) throws SQLException {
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

    private long insertMetadata(Connection conn, String walletId,
                                String mintUrl, String unit) throws SQLException {
        // The starting version is fixed at 0 in SQL, which is why the method returns the constant
        // 0.
        String sql = "INSERT INTO wallet_metadata (wallet_id, mint_url, unit, version) VALUES (?, ?, ?, 0)";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, walletId);
            stmt.setString(2, mintUrl);
            stmt.setString(3, unit);
            stmt.executeUpdate();
        }
        return 0;
    }

    private int updateVersion(Connection conn, String walletId, String mintUrl, String unit,
                               long expectedVersion, long newVersion) throws SQLException {
        String sql = """
                UPDATE wallet_metadata
                SET version = ?, updated_at = CURRENT_TIMESTAMP
                WHERE wallet_id = ? AND mint_url = ? AND unit = ? AND version = ?
                """;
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
     * Exception thrown when optimistic lock fails due to concurrent modification.
     */
    public static class OptimisticLockException extends RuntimeException {
        public OptimisticLockException(String message) {
            super(message);
        }
    }

    private static String safeSqlState(SQLException e) {
        String sqlState = e.getSQLState();
        // Some drivers leave SQLState null, and this keeps the log field readable.
        return sqlState == null ? "n/a" : sqlState;
    }
}
