package xyz.lanlevio.wallet.core.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Properties;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating HikariCP DataSource instances for different database backends.
 * <p>
 * Supports H2 (in-memory and file-based) and PostgreSQL databases.
 * <p>
 * Pool configuration can be provided via system properties or environment variables:
 * <ul>
 *   <li>wallet.db.pool.name - Connection pool name (default: CashuWalletPool)</li>
 *   <li>wallet.db.pool.uniqueName - Append a random suffix to the pool name (default: false)</li>
 *   <li>wallet.db.pool.maximumPoolSize - Maximum pool size (default: 10)</li>
 *   <li>wallet.db.pool.minimumIdle - Minimum idle connections (default: 2)</li>
 * </ul>
 */
public class DataSourceFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceFactory.class);

    /**
     * Creates a HikariDataSource with the given JDBC URL and credentials.
     * <p>
     * Default connection pool settings (overridable via system properties):
     * <ul>
     *   <li>maximumPoolSize: 10</li>
     *   <li>minimumIdle: 2</li>
     *   <li>connectionTimeout: 30000ms</li>
     *   <li>idleTimeout: 600000ms (10 minutes)</li>
     *   <li>maxLifetime: 1800000ms (30 minutes)</li>
     * </ul>
     * <p>
     * Auto-commit is disabled for H2 URLs.
     *
     * @param jdbcUrl  the JDBC URL (e.g., jdbc:postgresql://host:port/db, jdbc:h2:file:./path)
     * @param username the database username (nullable, blank values are omitted)
     * @param password the database password (nullable, blank values are omitted)
     * @return configured HikariDataSource
     */
    public static HikariDataSource createDataSource(String jdbcUrl, String username, String password) {
        HikariConfig config = new HikariConfig();

        // Core database configuration
        config.setJdbcUrl(jdbcUrl);
        // Empty credentials are skipped rather than passed through, so the pool's own defaults
        // stay in effect.
        if (username != null && !username.isEmpty()) {
            config.setUsername(username);
        }
        if (password != null && !password.isEmpty()) {
            config.setPassword(password);
        }

        // Connection pool settings with system property overrides
        config.setMaximumPoolSize(getIntProperty("wallet.db.pool.maximumPoolSize", 10));
        config.setMinimumIdle(getIntProperty("wallet.db.pool.minimumIdle", 2));
        config.setConnectionTimeout(getLongProperty("wallet.db.pool.connectionTimeout", 30000L));
        config.setIdleTimeout(getLongProperty("wallet.db.pool.idleTimeout", 600000L));
        config.setMaxLifetime(getLongProperty("wallet.db.pool.maxLifetime", 1800000L));
        config.setLeakDetectionThreshold(getLongProperty("wallet.db.pool.leakDetectionThreshold", 60000L));
        // A null default leaves the test query unset unless one is configured.
        config.setConnectionTestQuery(getProperty("wallet.db.pool.connectionTestQuery", null));

        // Pool naming: default name, optionally with a random unique suffix
        String basePoolName = getProperty("wallet.db.pool.name", "CashuWalletPool");
        boolean uniqueName = getBooleanProperty("wallet.db.pool.uniqueName", false);
        String finalPoolName = basePoolName;
        if (uniqueName) {
            // Takes the first 8 hex characters of a random UUID, giving names like
            // CashuWalletPool-1a2b3c4d; collisions are unlikely but not impossible.
            String suffix = UUID.randomUUID().toString().substring(0, 8);
            finalPoolName = basePoolName + "-" + suffix;
        }

        // Monitoring and metrics (defaults true; H2 adjustments applied below)
        config.setRegisterMbeans(getBooleanProperty("wallet.db.pool.registerMbeans", true));

        // H2-specific settings
        if (jdbcUrl.startsWith("jdbc:h2:")) {
            // Use a separate Properties instance for the H2 data source properties
            Properties h2Props = new Properties();

            // H2 connections never auto-commit, so callers must commit explicitly or their writes
            // stay in an uncommitted transaction.
            config.setAutoCommit(false);

            // Keep H2 in-memory database alive across connections
            h2Props.setProperty("DB_CLOSE_DELAY", "-1");
            h2Props.setProperty("MODE", "PostgreSQL");

            // This replaces the data source properties on the config as a whole, so only
            // DB_CLOSE_DELAY and MODE are passed to H2.
            config.setDataSourceProperties(h2Props);

            // For H2 without a unique name, ensure pool name varies per factory call
            if (!uniqueName) {
                // Without a unique name, each H2 pool still gets a distinct name from the
                // nanosecond clock, so two factory calls in one JVM never share a pool name.
                String suffix = Long.toHexString(System.nanoTime());
                finalPoolName = basePoolName + "-" + suffix;
            }

            // JMX is always disabled for H2
            config.setRegisterMbeans(false);

            LOGGER.info("datasource_factory h2_optimizations_applied jdbc_url={}", jdbcUrl);
        }

        // Apply final pool name
        config.setPoolName(finalPoolName);

        // The pool is built from the final config here; every setting, including the pool name,
        // must be applied before this line.
        HikariDataSource dataSource = new HikariDataSource(config);

        LOGGER.info("datasource_factory pool_created pool_name={} jdbc_url={} max_pool_size={} min_idle={} " +
                        "connection_timeout_ms={} leak_detection_threshold_ms={}",
                config.getPoolName(),
                jdbcUrl,
                config.getMaximumPoolSize(),
                config.getMinimumIdle(),
                config.getConnectionTimeout(),
                config.getLeakDetectionThreshold());

        return dataSource;
    }

    /**
     * Creates a HikariDataSource with the given JDBC URL.
     * Credentials are optional and can be embedded in the URL (e.g., jdbc:h2:mem:db).
     *
     * @param jdbcUrl the JDBC URL
     * @return configured HikariDataSource
     */
    public static HikariDataSource createDataSource(String jdbcUrl) {
        return createDataSource(jdbcUrl, null, null);
    }

    /**
     * Shuts down the connection pool and closes all connections.
     * Does nothing if the datasource is not a HikariDataSource.
     *
     * @param dataSource the datasource to close
     */
    public static void shutdown(DataSource dataSource) {
        if (dataSource instanceof HikariDataSource hikariDataSource) {
            String poolName = hikariDataSource.getPoolName();
            LOGGER.info("datasource_factory shutdown_initiated pool_name={}", poolName);
            hikariDataSource.close();
            LOGGER.info("datasource_factory shutdown_completed pool_name={}", poolName);
        }
    }

    // Helper methods for configuration retrieval
    private static String getProperty(String key, String defaultValue) {
        // Try system property first
        String value = System.getProperty(key);
        // An empty system property counts as unset and falls through to the environment, then to
        // the default.
        if (value != null && !value.isEmpty()) {
            return value;
        }

        // Try environment variable (convert wallet.db.pool.name to WALLET_DB_POOL_NAME)
        String envKey = key.replace('.', '_').toUpperCase();
        value = System.getenv(envKey);
        if (value != null && !value.isEmpty()) {
            return value;
        }

        return defaultValue;
    }

    private static int getIntProperty(String key, int defaultValue) {
        String value = getProperty(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Non-numeric text falls back to the default with a warning instead of failing pool
            // creation; range is not checked here.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            LOGGER.warn("datasource_factory invalid_int_property key={} value={} using_default={}",
                    key, value, defaultValue);
            return defaultValue;
        }
    }

    private static long getLongProperty(String key, long defaultValue) {
        String value = getProperty(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            LOGGER.warn("datasource_factory invalid_long_property key={} value={} using_default={}",
                    key, value, defaultValue);
            return defaultValue;
        }
    }

    private static boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = getProperty(key, null);
        if (value == null) {
            return defaultValue;
        }
        // Any text other than a case-insensitive "true" yields false, even when the default is
        // true.
        return Boolean.parseBoolean(value);
    }
}
