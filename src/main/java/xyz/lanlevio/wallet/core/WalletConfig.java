/*
 * Holds the default mint URL and unit, reads them from environment variables, the properties file
 * or built-in defaults, and writes them back to that file.
 */
package xyz.lanlevio.wallet.core;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Simple configuration holder with defaults; can override with env vars.
 */
public record WalletConfig(String defaultMintUrl, String defaultUnit) {

    /**
     * Looks only at the environment and ignores the config file, so an unset MINT_URL here always
     * means the local default.
     */
    public static WalletConfig fromEnv() {
        String mint = System.getenv().getOrDefault("MINT_URL", "http://localhost:7777");
        String unit = System.getenv().getOrDefault("DEFAULT_UNIT", "sat");
        return new WalletConfig(mint, unit);
    }

    /**
     * Precedence is environment, then file, then default. For example, with defaultUnit=usd in the
     * file and DEFAULT_UNIT unset, unit is usd. A missing file is accepted, but an unreadable one
     * throws RuntimeException.
     */
    public static WalletConfig load() {
        Properties p = new Properties();
        // Config file via centralized path helper
        Path path = StoragePaths.configFile();
        if (Files.exists(path)) {
            try (FileInputStream is = new FileInputStream(path.toFile())) {
                p.load(is);
            } catch (IOException e) {
                throw new RuntimeException("Failed to read wallet config. I/O error while reading " + path + ". Suggestion: Check file permissions and existence of the config file, then retry.", e);
            }
        }
        String fileMint = p.getProperty("defaultMintUrl");
        String fileUnit = p.getProperty("defaultUnit");
        // A variable that is set but empty still overrides the file, since getOrDefault checks
        // only whether the key is present.
        String mint = System.getenv().getOrDefault("MINT_URL", fileMint != null ? fileMint : "http://localhost:7777");
        String unit = System.getenv().getOrDefault("DEFAULT_UNIT", fileUnit != null ? fileUnit : "sat");
        return new WalletConfig(mint, unit);
    }

    /**
     * Creates the storage directories first, then replaces the file's contents with just these two
     * keys. A null field makes setProperty throw.
     */
    public void save() throws IOException {
        StoragePaths.ensureDirs();
        Path path = StoragePaths.configFile();
        Properties p = new Properties();
        p.setProperty("defaultMintUrl", defaultMintUrl);
        p.setProperty("defaultUnit", defaultUnit);
        try (FileOutputStream os = new FileOutputStream(path.toFile())) {
            p.store(os, "Cashu Wallet Configuration");
        }
    }
}
