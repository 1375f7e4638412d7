package xyz.lanlevio.wallet.core.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.WalletDatabaseConfig;

/**
 * Brings a wallet database to the derived file password. A wallet file that still opens with the
 * legacy empty password has its password changed to the derived one; once migrated, the file opens
 * with the derived password directly.
 *
 * <p>Call this before any other wallet connection is opened on the same file, since the probe and
 * the password switch open their own connections.
 */
public final class WalletFilePasswordMigrator {

    private static final Logger LOGGER = LoggerFactory.getLogger(WalletFilePasswordMigrator.class);

    private static final int WRONG_CREDENTIAL = 28000;

    private WalletFilePasswordMigrator() {
    }

    /**
     * @param config the wallet database configuration
     * @return true only when this call performed the one-time legacy-to-derived migration
     * @throws IllegalStateException with an actionable message when the database opens with neither
     *         the derived password nor the legacy empty one (wrong passphrase / not a wallet file)
     */
    public static boolean ensureFilePassword(WalletDatabaseConfig config) {
        String pass = config.getPass();
        // An empty pass means the legacy empty password is still the target, and in-memory
        // databases have no file to migrate.
        if (pass == null || pass.isEmpty() || WalletDatabaseConfig.isInMemory(config.getJdbcUrl())) {
            return false;
        }
        // Opening with the derived password first makes repeated calls cheap: an already migrated
        // file returns here without touching SQL.
        try (Connection ignore = DriverManager.getConnection(config.getJdbcUrl(), config.getUser(), pass)) {
            return false; // derived password already in effect
        } catch (SQLException e) {
            // Only a wrong-credential error (28000) leads to the legacy attempt; any other error,
            // such as a locked or missing file, stops here.
            if (e.getErrorCode() != WRONG_CREDENTIAL) {
                throw new IllegalStateException("wallet database could not be opened (SQL error "
                        + e.getErrorCode() + "); this is not a password problem", e);
            }
        }
        // The file password must be pure hex — assert before building SQL.
        if (!pass.matches("[0-9a-f]+")) {
            throw new IllegalStateException("derived wallet file password is not hex; refusing"
                    + " to interpolate");
        }
        try (Connection legacy = DriverManager.getConnection(config.getJdbcUrl(), config.getUser(), "");
             Statement statement = legacy.createStatement()) {
            // Doubling embedded double quotes keeps the user name a single quoted identifier, e.g.
            // a"b becomes "a""b".
            String quotedUser = "\"" + config.getUser().replace("\"", "\"\"") + "\"";
            // After this statement the file opens only with pass, so later connections must use
            // the derived password.
            statement.execute("ALTER USER " + quotedUser + " SET PASSWORD '" + pass + "'");
            LOGGER.info("wallet_file_password migrated=true detail=the wallet database now requires "
                    + "the WALLET_PASSPHRASE-derived password");
            return true;
        } catch (SQLException e) {
            // Reached when the legacy empty password also fails, or when the password change
            // itself throws.
            throw new IllegalStateException("wallet database opens with neither the derived password"
                    + " nor the legacy empty one; check WALLET_PASSPHRASE matches the wallet file", e);
        }
    }
}
