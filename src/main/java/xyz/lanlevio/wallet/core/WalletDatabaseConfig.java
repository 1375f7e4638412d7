package xyz.lanlevio.wallet.core;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Immutable source of truth for wallet JDBC connection settings.
 *
 * <p>For H2 file-backed databases, the JDBC password is the SHA-256 hex of the
 * wallet passphrase followed by a fixed label, so it is derived deterministically
 * across restarts.
 *
 * <p>For in-memory databases the password is always empty.
 */
public class WalletDatabaseConfig {

    private static final String DEFAULT_USER = "sa";
    /** Domain-separation label so the derived password differs from a plain hash of the passphrase. */
    private static final String FILE_PASSWORD_LABEL = "h2-file-password/v1";

    private final String jdbcUrl;
    private final String user;
    private final String pass;

    private WalletDatabaseConfig(String jdbcUrl, String user, String pass) {
        this.jdbcUrl = jdbcUrl;
        this.user = user;
        this.pass = pass;
    }

    /**
     * File-backed H2 wallet database rooted at {@code home/wallet}.
     */
    public static WalletDatabaseConfig forPath(Path home) {
        // AUTO_SERVER lets several processes open the same file; DB_CLOSE_DELAY=-1 keeps it open
        // until the JVM exits.
        String url = "jdbc:h2:file:" + home.resolve("wallet").toString()
                + ";DB_CLOSE_DELAY=-1;AUTO_SERVER=TRUE";
        // The password is read from the environment at call time, so changing the passphrase
        // yields a different password for an existing database file.
        return new WalletDatabaseConfig(url, DEFAULT_USER, filePasswordFromEnvironment());
    }

    /**
     * In-memory H2 database kept open for the lifetime of the JVM. Suitable for tests.
     */
    public static WalletDatabaseConfig inMemory() {
        // Every in-memory config shares the one database name, so all callers in a JVM see the
        // same data.
        return new WalletDatabaseConfig("jdbc:h2:mem:wallet_test;DB_CLOSE_DELAY=-1", DEFAULT_USER, "");
    }

    /**
     * Derives credentials from an existing JDBC URL: in-memory URLs get an empty password,
     * file-backed URLs get a file password derived from the wallet passphrase.
     */
    public static WalletDatabaseConfig fromJdbcUrl(String jdbcUrl) {
        // A null URL is not in-memory, so it gets the file password.
        String pass = isInMemory(jdbcUrl) ? "" : filePasswordFromEnvironment();
        return new WalletDatabaseConfig(jdbcUrl, DEFAULT_USER, pass);
    }

    /**
     * Arbitrary credentials.
     */
    public static WalletDatabaseConfig of(String jdbcUrl, String username, String password) {
        return new WalletDatabaseConfig(jdbcUrl, username, password);
    }

    public static boolean isInMemory(String jdbcUrl) {
        return jdbcUrl != null && jdbcUrl.startsWith("jdbc:h2:mem:");
    }

    private static String filePasswordFromEnvironment() {
        String passphrase = System.getenv("WALLET_PASSPHRASE");
        // The environment variable wins; the system property is consulted only when it is unset or
        // empty.
        if (passphrase == null || passphrase.isEmpty()) {
            passphrase = System.getProperty("wallet.passphrase");
        }
        // May pass null on to deriveFilePassword, which then returns an empty password.
        return deriveFilePassword(passphrase);
    }

    /**
     * Deterministically derives the H2 file password from the wallet passphrase.
     * Returns an empty string when no passphrase is available.
     */
    public static String deriveFilePassword(String passphrase) {
        // No passphrase means an empty H2 password, the same as the in-memory case.
        if (passphrase == null || passphrase.isEmpty()) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(passphrase.getBytes(StandardCharsets.UTF_8));
            // Hashes passphrase bytes followed by the label bytes; the result is 32 bytes,
            // formatted as 64 lowercase hex characters.
            byte[] derived = digest.digest(FILE_PASSWORD_LABEL.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(derived);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is guaranteed by the JVM spec; this should never happen.
            throw new IllegalStateException("SHA-256 unavailable; cannot derive wallet file password", e);
        }
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }
}
