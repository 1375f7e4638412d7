/*
 * Keeps per-unit balance totals in a properties file at the shared balance path, one entry per
 * unit written as unit.<name>=<amount>. loadTotals reads the file, where an absent file counts as
 * empty, and keeps only unit.-prefixed entries whose value parses as a long. createFileIfMissing
 * writes a first file holding a single zero entry for a unit chosen from the requested default and
 * the supported list.
 */
package xyz.lanlevio.wallet.storage.file;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import xyz.lanlevio.wallet.core.StoragePaths;

@Slf4j
public class BalanceFileRepository {

    public Map<String, Long> loadTotals() {
        Properties props = loadProperties();
        return parseUnitTotals(props);
    }

    private Properties loadProperties() {
        Properties balanceProperties = new Properties();
        // A missing file is not an error; the caller gets empty properties and so an empty totals
        // map.
        if (Files.exists(StoragePaths.balanceFile())) {
            try (FileInputStream inputStream = new FileInputStream(StoragePaths.balanceFile().toFile())) {
                log.debug("Loading balance from {}", StoragePaths.balanceFile());
                balanceProperties.load(inputStream);
            } catch (IOException e) {
                log.error("Failed to read balance from {}", StoragePaths.balanceFile(), e);
                throw new RuntimeException("Failed to read balance file. I/O error while reading "
                        + StoragePaths.balanceFile()
                        + ". Suggestion: Check file permissions and retry.", e);
            }
        }
        return balanceProperties;
    }

    /**
     * Returns a mutable HashMap; keys without the unit. prefix are ignored, e.g. unit.sat=1200
     * gives sat->1200.
     */
    private Map<String, Long> parseUnitTotals(Properties balanceProperties) {
        Map<String, Long> totals = new HashMap<>();
        for (String key : balanceProperties.stringPropertyNames()) {
            if (key.startsWith("unit.")) {
                String unit = key.substring("unit.".length());
                String val = balanceProperties.getProperty(key, "0");
                try {
                    totals.put(unit, Long.parseLong(val));
                } catch (NumberFormatException e) {
                    // A non-numeric or out-of-range value such as unit.usd=abc is logged and
                    // dropped rather than failing the whole load.
                    log.warn("Skipping invalid balance entry {}={}", key, val);
                }
            }
        }
        return totals;
    }

    public void createFileIfMissing(String defaultUnit, List<String> supportedUnits) {
        // An existing file is never overwritten, so repeated init calls keep earlier balances.
        if (Files.exists(StoragePaths.balanceFile())) {
            return;
        }
        Properties balanceProperties = new Properties();
        String unit = chooseInitialUnit(defaultUnit, supportedUnits);
        balanceProperties.setProperty("unit." + unit, "0");
        try (FileOutputStream outputStream = new FileOutputStream(StoragePaths.balanceFile().toFile())) {
            balanceProperties.store(outputStream, "cashu-client balance");
            log.debug("Initialized balance file at {}", StoragePaths.balanceFile());
        } catch (IOException e) {
            log.error("Failed to init balance at {}", StoragePaths.balanceFile(), e);
            throw new RuntimeException("Failed to initialize balance file. I/O error while writing "
                    + StoragePaths.balanceFile()
                    + ". Suggestion: Ensure the directory exists and is writable, then retry.", e);
        }
    }

    /**
     * A blank desired unit picks the first supported unit, or sat when the list is null or empty.
     * Otherwise a case-insensitive match returns the supported spelling, e.g. SAT with [sat, usd]
     * gives sat, and an unmatched unit such as eur is returned as given.
     */
    private static String chooseInitialUnit(String desired, List<String> supported) {
        if (desired == null || desired.isBlank()) {
            return supported != null && !supported.isEmpty() ? supported.get(0) : "sat";
        }
        if (supported != null && !supported.isEmpty()) {
            for (String supportedUnit : supported) {
                if (supportedUnit.equalsIgnoreCase(desired)) {
                    return supportedUnit;
                }
            }
            return desired;
        }
        return desired;
    }
}
