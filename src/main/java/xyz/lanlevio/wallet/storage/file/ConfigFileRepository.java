/*
 * Persists the wallet's default mint URL and default unit as a properties file at the shared
 * config path and reads it back as raw Properties; save replaces the whole file each time, and
 * load returns empty properties when no file exists.
 */
package xyz.lanlevio.wallet.storage.file;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import xyz.lanlevio.wallet.core.StoragePaths;
import xyz.lanlevio.wallet.core.WalletConfig;

@Slf4j
public class ConfigFileRepository {

    public void save(WalletConfig config) {
        Properties configProperties = new Properties();
        // Properties rejects null values, so both config fields must be set before saving; a null
        // here surfaces as a NullPointerException, not as the wrapped I/O error below.
        configProperties.setProperty("defaultMintUrl", config.defaultMintUrl());
        configProperties.setProperty("defaultUnit", config.defaultUnit());
        try (FileOutputStream outputStream = new FileOutputStream(StoragePaths.configFile().toFile())) {
            configProperties.store(outputStream, "cashu-client config");
            log.debug("Config written to {}", StoragePaths.configFile());
        } catch (IOException e) {
            log.error("Failed to write config to {}", StoragePaths.configFile(), e);
            throw new RuntimeException("Failed to write wallet config. I/O error while writing "
                    + StoragePaths.configFile()
                    + ". Suggestion: Ensure the directory exists and is writable, then retry.", e);
        }
    }

    public Properties load() {
        Properties configProperties = new Properties();
        // Only I/O failures while reading become a RuntimeException; an absent file just yields no
        // keys.
        if (Files.exists(StoragePaths.configFile())) {
            try (FileInputStream inputStream = new FileInputStream(StoragePaths.configFile().toFile())) {
                configProperties.load(inputStream);
            } catch (IOException e) {
                log.error("Failed to read config from {}", StoragePaths.configFile(), e);
                throw new RuntimeException("Failed to read wallet config. I/O error while reading "
                        + StoragePaths.configFile()
                        + ". Suggestion: Check file permissions and retry.", e);
            }
        }
        return configProperties;
    }
}
