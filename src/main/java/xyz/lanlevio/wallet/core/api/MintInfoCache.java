/*
 * Keeps each mint's info JSON as one property of a single JSON object file under the wallet home.
 * save reads the whole file, replaces one key and rewrites the file; load returns that key's
 * subtree. I/O and parse failures are logged and swallowed, so callers never see an exception.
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
 * Persists mint information JSON to disk, keyed by mint base.
 */
@Slf4j
public final class MintInfoCache {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static Path cacheFile() {
        return StoragePaths.walletHome().resolve("mint-info.json");
    }

    public static void save(String base, String infoJson) {
        try {
            StoragePaths.ensureDirs();
            Path path = cacheFile();
            JsonNode root;
            if (Files.exists(path)) {
                root = MAPPER.readTree(Files.readString(path));
            } else {
                root = MAPPER.createObjectNode();
            }
            // A file whose top level is not an object is replaced, dropping every other stored
            // entry.
            if (!root.isObject()) {
                root = MAPPER.createObjectNode();
            }
            ((ObjectNode) root).set(base, MAPPER.readTree(infoJson));
            Files.writeString(path, MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(root));
        } catch (IOException e) {
            log.error("mint_info_cache write_failed base={} path={} reason={} impact=cache_not_persisted", base, cacheFile(), e.toString(), e);
        }
    }

    public static String load(String base) {
        try {
            Path path = cacheFile();
            if (!Files.exists(path)) {
                return null;
            }
            JsonNode root = MAPPER.readTree(Files.readString(path));
            JsonNode node = root.get(base);
            // toString gives compact JSON, so whitespace may differ from what was saved.
            return node == null ? null : node.toString();
        } catch (IOException e) {
            log.warn("mint_info_cache read_failed base={} path={} reason={} outcome=cache_ignored", base, cacheFile(), e.toString(), e);
            return null;
        }
    }
}
