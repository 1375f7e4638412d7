package xyz.lanlevio.wallet.core;

import java.io.File;
import java.nio.file.Path;

/**
 * Centralized helpers for on-disk storage locations.
 * Honors WALLET_HOME or CASHU_HOME overrides (system properties, then environment); falls back to ~/.imani-bridge.
 */
public final class StoragePaths {
    private StoragePaths() {
        // Utility class - prevent instantiation
    }

    public static Path walletHome() {
        // Order sets precedence: system properties beat environment variables, and WALLET_HOME
        // beats CASHU_HOME within each source.
        String[] props = new String[]{
                System.getProperty("WALLET_HOME"),
                System.getProperty("CASHU_HOME"),
                System.getenv("WALLET_HOME"),
                System.getenv("CASHU_HOME")
        };
        for (String p : props) {
            // Blank or whitespace-only values are skipped, so an empty override falls through to
            // the next candidate.
            if (p != null && !p.isBlank()) {
                return Path.of(p);
            }
        }
        // Falls back to the working directory when user.home is unset.
        String userHome = System.getProperty("user.home", ".");
        return Path.of(userHome, ".imani-bridge");
    }

    public static Path configFile() {
        return walletHome().resolve("config.properties");
    }

    public static Path balanceFile() {
        return walletHome().resolve("balance.properties");
    }

    public static Path encMetaFile() {
        return walletHome().resolve("enc.properties");
    }

    public static Path relayHealthFile() {
        return walletHome().resolve("relay-health.properties");
    }

    /**
     * Ensures the wallet home directory exists.
     */
    public static void ensureDirs() {
        File dir = walletHome().toFile();
        // A failed mkdirs is not reported here; callers find out only when a later file write
        // fails.
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
