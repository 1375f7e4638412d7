/*
 * Keeps mint info JSON per base URL in one file under the wallet home, merging each save into the
 * existing top-level object and reading one entry back as a compact JSON string. Both methods
 * catch IOException and log it, so a failed save does nothing and a failed load returns null.
 */
package xyz.lanlevio.wallet.core.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import xyz.lanlevio.wallet.core.StoragePaths;

/**
 * Local cache for mint info, stored as {@code mint-info.json} in the wallet home directory and
 * keyed by mint base URL.
 */
@Slf4j
public final class MintInfoCache {
    /**
     * A default-configured mapper shared by both static methods.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static Path cacheFile() {
        return StoragePaths.walletHome().resolve("mint-info.json");
    }

    /**
     * Reads, modifies and rewrites the whole file: entries for other bases are kept, and an
     * existing entry for the same base is replaced. A top-level value that is not an object is
     * thrown away. Malformed existing content or an invalid infoJson raises IOException before the
     * write, so the file stays untouched and only a log entry remains.
     */
    public static void save(String base, String infoJson) {
        try {
            StoragePaths.ensureDirs();
            var path = cacheFile();
            JsonNode root = Files.exists(path)
                    ? MAPPER.readTree(Files.readString(path))
                    : MAPPER.createObjectNode();
            if (!root.isObject()) {
                root = MAPPER.createObjectNode();
            }
            ((ObjectNode) root).set(base, MAPPER.readTree(infoJson));
            Files.writeString(path, MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(root));
        } catch (IOException e) {
            log.error("mint_info_cache write_failed base={} path={} reason={} impact=cache_not_persisted", base, cacheFile(), e.toString(), e);
        }
    }

    /**
     * Returns null when the file is absent, the base has no entry, or reading fails; the entry
     * comes back compact even though the file is pretty-printed.
     */
    public static String load(String base) {
        try {
            var path = cacheFile();
            if (!Files.exists(path)) return null;
            var root = MAPPER.readTree(Files.readString(path));
            var node = root.get(base);
            return node == null ? null : node.toString();
        } catch (IOException e) {
            log.warn("mint_info_cache read_failed base={} path={} reason={} outcome=cache_ignored", base, cacheFile(), e.toString(), e);
            return null;
        }
    }
}
