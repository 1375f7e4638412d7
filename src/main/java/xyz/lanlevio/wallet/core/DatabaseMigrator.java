package xyz.lanlevio.wallet.core;

import org.flywaydb.core.Flyway;

import xyz.lanlevio.wallet.core.db.WalletFilePasswordMigrator;

/**
 * Runs Flyway migrations for the wallet's JDBC database.
 */
public class DatabaseMigrator {
    /**
     * Applies migrations with cleaning disabled.
     *
     * @param config database config
     */
    public void migrate(WalletDatabaseConfig config) {
        // validate=true keeps clean disabled, so this overload never wipes data.
        migrate(config, true);
    }

    /**
     * Applies migrations, optionally cleaning the database first.
     *
     * @param config database config
     * @param validate when {@code false}, the database is cleaned before migrating
     */
    public void migrate(WalletDatabaseConfig config, boolean validate) {
        // Ensure the file database password is set up before connecting.
        WalletFilePasswordMigrator.ensureFilePassword(config);

        // Clean is enabled only when validate is false. The history table is named so wallet
        // migrations are tracked apart from any other Flyway history.
        Flyway flyway = Flyway.configure()
                .dataSource(config.getJdbcUrl(), config.getUser(), config.getPass())
                .locations("classpath:db/migration/wallet")
                .table("flyway_wallet_history")
                .baselineOnMigrate(true)
                .cleanDisabled(validate)
                .load();

        if (!validate) {
            // Drops every object in the configured schema before migrating, so all existing wallet
            // data is lost.
            flyway.clean();
        }

        flyway.migrate();
    }
}
