/*
 * Supplies polling intervals and timeouts in milliseconds for mint and melt. Each value comes from
 * an environment variable first, then the config file, and otherwise falls back to one second for
 * intervals or one minute for timeouts.
 */
package xyz.lanlevio.wallet.core;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import lombok.experimental.UtilityClass;

/**
 * Configuration for polling mint/melt operations.
 */
@UtilityClass
public class PollingConfig {
    private static final long DEFAULT_INTERVAL_MS = 1_000L;
    private static final long DEFAULT_TIMEOUT_MS = 60_000L;

    public static long mintIntervalMs() {
        return resolve("WALLET_MINT_POLL_INTERVAL_MS", "mintPollIntervalMs", DEFAULT_INTERVAL_MS);
    }

    public static long mintTimeoutMs() {
        return resolve("WALLET_MINT_POLL_TIMEOUT_MS", "mintPollTimeoutMs", DEFAULT_TIMEOUT_MS);
    }

    public static long meltIntervalMs() {
        return resolve("WALLET_MELT_POLL_INTERVAL_MS", "meltPollIntervalMs", DEFAULT_INTERVAL_MS);
    }

    public static long meltTimeoutMs() {
        return resolve("WALLET_MELT_POLL_TIMEOUT_MS", "meltPollTimeoutMs", DEFAULT_TIMEOUT_MS);
    }

    /**
     * Any failure returns def. A variable that is set but non-numeric, such as "abc", returns def
     * without consulting the file. An unreadable file or a bad property value also returns def.
     * Values are not range-checked, so zero or negative numbers pass through.
     */
    private static long resolve(String envKey, String propKey, long def) {
        try {
            String env = System.getenv(envKey);
            if (env != null && !env.isBlank()) return Long.parseLong(env.trim());
            Properties p = new Properties();
            Path path = StoragePaths.configFile();
            if (Files.exists(path)) {
                try (FileInputStream is = new FileInputStream(path.toFile())) { p.load(is); }
            }
            String prop = p.getProperty(propKey);
            if (prop == null || prop.isBlank()) return def;
            return Long.parseLong(prop.trim());
        } catch (Exception ignored) {
            return def;
        }
    }
}
