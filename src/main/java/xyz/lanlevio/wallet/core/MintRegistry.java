package xyz.lanlevio.wallet.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

/**
 * Simple on-disk registry mapping mint base URL to {@code mintId}.
 *
 * <p>Stored as {@code mints.json} under {@link StoragePaths#walletHome()}.
 *
 * <p>Reads are served from an in-memory cache loaded on first access;
 * the cache is updated in-memory and flushed to disk whenever {@link #putMint} is called,
 * so {@link #getMintId} only touches the filesystem on the first load.
 *
 * <p>The cache is bounded to {@value MAX_REGISTERED_MINTS} entries — when that limit is reached
 * and an unknown base URL is added, the oldest entry is evicted.
 */
@Slf4j
public final class MintRegistry {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Caps cached and saved entries. At 64, adding a new URL drops the first-inserted entry.
     */
    private static final int MAX_REGISTERED_MINTS = 64;

    // In-memory cache — loaded once, updated on every putMint
    private static final AtomicReference<Map<String, String>> CACHE = new AtomicReference<>();

    private MintRegistry() { /* util */ }

    private static Path registryFile() {
        return StoragePaths.walletHome().resolve("mints.json");
    }

    /**
     * Lazily loads the registry from disk into the in-memory cache, or returns the
     * cached snapshot if already loaded.
     *
     * <p>Uses a {@code CAS} so that concurrent first loads all end up with the same
     * cached snapshot. The returned snapshot is immutable and keeps insertion order.
     * All mutations must go through {@link #putMint} so the cache stays consistent
     * with the on-disk file.
     *
     * @return an immutable snapshot of the registry, never {@code null}
     */
    private static Map<String, String> load() {
        // After the first load, no disk access happens until invalidate() is called.
        Map<String, String> current = CACHE.get();
        if (current != null) {
            return current;
        }
        // The LinkedHashMap copy keeps the order read from the file, and eviction relies on that
        // order to find the oldest entry.
        Map<String, String> snapshot = Collections.unmodifiableMap(new LinkedHashMap<>(readFromDisk()));
        // If another thread or putMint stored a map first, that map wins and this one is
        // discarded, so every caller sees one snapshot.
        return CACHE.compareAndSet(null, snapshot) ? snapshot : CACHE.get();
    }

    private static Map<String, String> readFromDisk() {
        Path path = registryFile();
        try {
            // A missing file means an empty registry, not an error.
            if (!Files.exists(path)) return Map.of();
            Map<String, String> loaded = MAPPER.readValue(Files.readString(path), new TypeReference<>() {});
            // A JSON null literal in the file parses to null and is treated as empty.
            return loaded == null ? Map.of() : loaded;
        } catch (IOException e) {
            // Log and proceed with an empty registry; caller will treat as missing mapping.
            log.warn("mint_registry read_failed path={} reason={} outcome=using_empty_cache", path, e.toString(), e);
            return Map.of();
        }
    }

    /**
     * Returns the mintId for the given base URL, or {@code null} if not found.
     *
     * <p>Reads are served from the in-memory cache.
     */
    public static String getMintId(String baseUrl) {
        return load().get(baseUrl);
    }

    /**
     * Adds or updates a mapping from base URL to mintId and flushes to disk.
     *
     * <p>The cache is updated in-memory regardless of whether the disk write succeeds.
     * If the max capacity is reached and the {@code baseUrl} is new, the oldest entry
     * is evicted before adding the new one.
     *
     * @param baseUrl the base URL of the mint
     * @param mintId  the mintId assigned by the server
     */
    public static synchronized void putMint(String baseUrl, String mintId) {
        // The lock serialises writers only. Readers use the cache without locking and see either
        // the old or the new snapshot.
        Map<String, String> updated = new LinkedHashMap<>(load());
        // Only a new key can trigger eviction. Updating an existing URL keeps the size and the
        // entry's position.
        if (!updated.containsKey(baseUrl) && updated.size() >= MAX_REGISTERED_MINTS) {
            // The first key in insertion order is the oldest inserted, not the least recently
            // read, since reads never reorder entries.
            String oldest = updated.keySet().iterator().next();
            log.warn("mint_registry evicting base={} reason=at_capacity limit={}", oldest, MAX_REGISTERED_MINTS);
            updated.remove(oldest);
        }
        updated.put(baseUrl, mintId);
        Map<String, String> snapshot = Collections.unmodifiableMap(updated);
        // The cache is published before saving, so a failed write still leaves the mapping visible
        // to this process.
        CACHE.set(snapshot);
        save(snapshot);
    }

    /**
     * Returns the full registry as an immutable snapshot.
     *
     * <p>Reads are served from the in-memory cache.
     */
    public static Map<String, String> all() {
        return load();
    }

    /**
     * Package-private helper: clears the in-memory cache so the next
     * {@link #load()} call reads fresh state from disk.
     */
    static void invalidate() {
        // The next read reloads from disk and drops in-memory entries whose save failed.
        CACHE.set(null);
    }

    private static void save(Map<String, String> map) {
        try {
            // The directory is created first so that a fresh wallet home does not make the write
            // fail.
            StoragePaths.ensureDirs();
            Files.writeString(registryFile(), MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(map));
        } catch (IOException e) {
            // Disk write failure is non-fatal — the in-memory cache stays authoritative
            // for the current session.
            log.error("mint_registry write_failed path={} reason={} impact=registry_stale", registryFile(), e.toString(), e);
        }
    }
}
