package xyz.lanlevio.wallet.core;

import org.flywaydb.core.Flyway;

/**
 * Applies Flyway migrations to the wallet schema.
 * <p>
 * <b>Collaborators:</b> {@link WalletDatabaseConfig} - database configuration<br>
 * <b>Thread-safety:</b> Stateless, safe to reuse across threads<br>
 * <b>Policies:</b> Clean operation is disabled by default; call {@link #migrate(WalletDatabaseConfig, boolean)}
 * with {@code validate=false} only in development or test environments.
 * </p>
 *
 * @see WalletDatabaseConfig
 */
public class DatabaseMigrator {

    /**
     * Runs migrations with clean disabled (production-safe mode).
     *
     * @param config connection configuration containing database URL and credentials
     * @throws org.flywaydb.core.api.FlywayException when migration fails
     */
    public void migrate(WalletDatabaseConfig config) {
        // Defaults to validate=true, so clean stays disabled and existing data is kept.
        migrate(config, true);
    }

    /**
     * Runs migrations with optional clean operation.
     * <p>
     * When {@code validate=true}, the clean operation is disabled for production safety.
     * When {@code validate=false}, clean is executed before migrate (development/test only).
     * </p>
     *
     * @param config connection configuration containing database URL and credentials
     * @param validate whether clean is disabled; when false, database is cleaned before migrate
     * @throws org.flywaydb.core.api.FlywayException when migration fails
     */
    public void migrate(WalletDatabaseConfig config, boolean validate) {
        // A dedicated history table keeps these migrations apart from any other Flyway history in
        // the same database.
        Flyway flyway = Flyway.configure()
                .dataSource(config.getJdbcUrl(), config.getUser(), config.getPass())
                .locations("classpath:db/migration/wallet")
                .table("flyway_wallet_history")
                .baselineOnMigrate(true)
                .cleanDisabled(validate)
                .load();

        // Clean is only enabled when validate is false, so this call can only run when clean is
        // allowed and never conflicts with cleanDisabled.
        if (!validate) {
            // Development/test mode: start fresh
            flyway.clean();
        }
        // baselineOnMigrate lets this run on an existing schema that has no history table yet.
        flyway.migrate();
    }
}
