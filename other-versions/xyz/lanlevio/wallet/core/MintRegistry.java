/*
 * Keeps a process-wide map from mint base URL to mint id, backed by mints.json in the wallet home.
 * The file is read once into a static cache on first use; lookups read the cache, and putMint
 * changes the cache and then rewrites the whole file.
 */
package xyz.lanlevio.wallet.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Persists a mapping of mint base URL -> mint_id in mints.json under the wallet home.
 */
@Slf4j
public final class MintRegistry {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * Null until the first load; after that the file is not read again, so changes made to it
   * elsewhere are not seen.
   */
  private static Map<String, String> cache; // baseUrl -> mintId

  private MintRegistry() {}

  private static Path registryFile() {
    return StoragePaths.walletHome().resolve("mints.json");
  }

  private static synchronized Map<String, String> load() {
    if (cache != null) return cache;
    Path p = registryFile();
    try {
      if (!Files.exists(p)) {
        cache = new HashMap<>();
      } else {
        cache = MAPPER.readValue(Files.readString(p),
            new TypeReference<Map<String, String>>() {});
      }
    } catch (IOException e) {
      // A missing file and an unreadable one both leave an empty, writable cache.
      log.warn("mint_registry read_failed path={} reason={} outcome=using_empty_cache", p, e.toString(), e);
      cache = new HashMap<>();
    }
    return cache;
  }

  /** Get mint_id for a mint base URL. */
  public static String getMintId(String baseUrl) {
    Map<String, String> map = load();
    return map.get(baseUrl);
  }

  /** Store/update mapping for a mint base URL. */
  public static synchronized void putMint(String baseUrl, String mintId) {
    // The cache is updated before the write, so the new entry stays visible even when save fails
    // and only logs.
    Map<String, String> map = load();
    map.put(baseUrl, mintId);
    save(map);
  }

  public static Map<String, String> all() {
    return Collections.unmodifiableMap(load());
  }

  private static void save(Map<String, String> map) {
    try {
      StoragePaths.ensureDirs();
      Files.writeString(registryFile(), MAPPER.writerWithDefaultPrettyPrinter()
          .writeValueAsString(map));
    } catch (IOException e) {
      log.error("mint_registry write_failed path={} reason={} impact=registry_stale", registryFile(), e.toString(), e);
    }
  }
}
