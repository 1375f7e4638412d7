package xyz.lanlevio.wallet.core.nostr.relay;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.StoragePaths;

/**
 * Repository for persisting and loading relay health state to/from disk.
 * <p>
 * Handles:
 * - Saving current relay metrics and evicted relay state to disk
 * - Loading persisted metrics on startup
 * - Skipping entries that cannot be parsed
 * - Safe URL encoding for property keys
 * </p>
 * <p>
 * <strong>Thread Safety:</strong> This class is thread-safe.
 * </p>
 */
public class RelayHealthRepository {

    private static final Logger log = LoggerFactory.getLogger(RelayHealthRepository.class);

    private final Path storagePath;

    /**
     * Creates a repository with default storage path.
     */
    public RelayHealthRepository() {
        this(StoragePaths.relayHealthFile());
    }

    /**
     * Creates a repository with custom storage path.
     *
     * @param storagePath The file path for storing relay health state
     */
    public RelayHealthRepository(Path storagePath) {
        this.storagePath = Objects.requireNonNull(storagePath, "storagePath");
    }

    /**
     * Saves current relay metrics and evicted state to disk.
     *
     * @param metricsMap Current active relay metrics
     * @param evictedMap Current evicted relay state
     */
    public synchronized void save(Map<String, RelayMetrics> metricsMap,
                                   Map<String, EvictedRelay> evictedMap) {
        Objects.requireNonNull(metricsMap, "metricsMap");
        Objects.requireNonNull(evictedMap, "evictedMap");

        Properties props = new Properties();

        // Save relay metrics
        for (Map.Entry<String, RelayMetrics> entry : metricsMap.entrySet()) {
            String url = entry.getKey();
            RelayMetrics metrics = entry.getValue();
            String sanitized = sanitizeUrl(url);

            // The Base64 form keeps dots and other URL characters out of the key, so
            // extractPrefixes can split on the last dot. For example, "metrics.<b64>.url" yields
            // the prefix "metrics.<b64>".
            String prefix = "metrics." + sanitized;
            // The raw URL is stored alongside the key so that load never has to depend on decoding
            // the key.
            props.setProperty(prefix + ".url", url);
            props.setProperty(prefix + ".successfulOperations", String.valueOf(metrics.successfulOperations()));
            props.setProperty(prefix + ".totalOperations", String.valueOf(metrics.totalOperations()));
            props.setProperty(prefix + ".successfulConnections", String.valueOf(metrics.successfulConnections()));
            props.setProperty(prefix + ".connectionAttempts", String.valueOf(metrics.connectionAttempts()));

            // Absent latency is written as no key at all; load reads a missing key back as null.
            if (metrics.p95Latency() != null) {
                props.setProperty(prefix + ".p95LatencyMs", String.valueOf(metrics.p95Latency().toMillis()));
            }

            props.setProperty(prefix + ".capturedAt", metrics.capturedAt().toString());
        }

        // Save evicted relay state
        for (Map.Entry<String, EvictedRelay> entry : evictedMap.entrySet()) {
            String url = entry.getKey();
            EvictedRelay evicted = entry.getValue();
            String sanitized = sanitizeUrl(url);

            String prefix = "evicted." + sanitized;
            props.setProperty(prefix + ".url", url);
            props.setProperty(prefix + ".evictionScore", String.valueOf(evicted.evictionScore()));
            props.setProperty(prefix + ".retryCount", String.valueOf(evicted.retryCount()));
            props.setProperty(prefix + ".evictedAt", evicted.evictedAt().toString());
        }

        // Write to disk
        try (FileOutputStream out = new FileOutputStream(storagePath.toFile())) {
            props.store(out, "Relay Health State");
            log.info("relay_health_repository saved metrics_count={} evicted_count={} path={}",
                    metricsMap.size(), evictedMap.size(), storagePath);
        } catch (IOException e) {
            log.error("relay_health_repository save_failed path={} reason={}", storagePath, e.getMessage(), e);
            // Failures are rethrown unchecked, so callers must catch RuntimeException if saving is
            // best-effort.
            throw new RuntimeException("Failed to save relay health state", e);
        }
    }

    /**
     * Loads relay metrics and evicted state from disk.
     *
     * @return A snapshot containing loaded metrics and evicted state
     */
    public synchronized RelayHealthSnapshot load() {
        // A missing file is normal on first run and yields an empty snapshot rather than an error.
        if (!Files.exists(storagePath)) {
            log.debug("relay_health_repository load_skipped reason=file_not_found path={}", storagePath);
            return new RelayHealthSnapshot(
                    Map.of(),
                    Map.of(),
                    Instant.now()
            );
        }

        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(storagePath.toFile())) {
            props.load(in);
        } catch (IOException e) {
            log.error("relay_health_repository load_failed path={} reason={}", storagePath, e.getMessage(), e);
            // An unreadable file fails the whole load, whereas a malformed single entry below is
            // only logged and skipped.
            throw new RuntimeException("Failed to load relay health state", e);
        }

        Map<String, RelayMetrics> metricsMap = new ConcurrentHashMap<>();
        Map<String, EvictedRelay> evictedMap = new ConcurrentHashMap<>();

        // Load relay metrics
        Set<String> metricPrefixes = extractPrefixes(props, "metrics.");
        for (String prefix : metricPrefixes) {
            try {
                String sanitized = prefix.substring("metrics.".length());
                String url = props.getProperty(prefix + ".url");
                // Entries written without a url key fall back to decoding the key segment, which
                // may be Base64 or the legacy underscore form.
                if (url == null) {
                    url = desanitizeUrl(sanitized);
                }

                // Missing counters default to 0; a present but non-numeric value throws and drops
                // the whole entry through the catch below.
                long successfulOps = Long.parseLong(props.getProperty(prefix + ".successfulOperations", "0"));
                long totalOps = Long.parseLong(props.getProperty(prefix + ".totalOperations", "0"));
                long successfulConns = Long.parseLong(props.getProperty(prefix + ".successfulConnections", "0"));
                long connAttempts = Long.parseLong(props.getProperty(prefix + ".connectionAttempts", "0"));

                Duration p95Latency = null;
                String latencyStr = props.getProperty(prefix + ".p95LatencyMs");
                if (latencyStr != null) {
                    p95Latency = Duration.ofMillis(Long.parseLong(latencyStr));
                }

                // A missing timestamp becomes the load time, and an unparsable one drops the
                // entry.
                Instant capturedAt = Instant.parse(props.getProperty(prefix + ".capturedAt", Instant.now().toString()));

                RelayMetrics metrics = new RelayMetrics(
                        url,
                        p95Latency,
                        successfulOps,
                        totalOps,
                        successfulConns,
                        connAttempts,
                        capturedAt
                );

                // If two prefixes resolve to the same URL, whichever is iterated last wins.
                // HashSet order is unspecified.
                metricsMap.put(url, metrics);
            } catch (Exception e) {
                log.warn("relay_health_repository metric_parse_failed prefix={} reason={}", prefix, e.getMessage());
            }
        }

        // Load evicted relays
        Set<String> evictedPrefixes = extractPrefixes(props, "evicted.");
        for (String prefix : evictedPrefixes) {
            try {
                String sanitized = prefix.substring("evicted.".length());
                String url = props.getProperty(prefix + ".url");
                if (url == null) {
                    url = desanitizeUrl(sanitized);
                }

                // Defaults: score 0, no retries, and evicted now, so the retry interval restarts
                // from the load time.
                double evictionScore = Double.parseDouble(props.getProperty(prefix + ".evictionScore", "0"));
                int retryCount = Integer.parseInt(props.getProperty(prefix + ".retryCount", "0"));
                Instant evictedAt = Instant.parse(props.getProperty(prefix + ".evictedAt", Instant.now().toString()));

                EvictedRelay evicted = new EvictedRelay(
                        url,
                        evictedAt,
                        evictionScore,
                        retryCount
                );

                evictedMap.put(url, evicted);
            } catch (Exception e) {
                log.warn("relay_health_repository evicted_parse_failed prefix={} reason={}", prefix, e.getMessage());
            }
        }

        log.info("relay_health_repository loaded metrics_count={} evicted_count={} path={}",
                metricsMap.size(), evictedMap.size(), storagePath);

        return new RelayHealthSnapshot(metricsMap, evictedMap, Instant.now());
    }

    /**
     * Deletes the relay health state file.
     */
    public synchronized void clear() {
        try {
            // Delete errors are logged and swallowed, unlike save and load, which throw.
            Files.deleteIfExists(storagePath);
            log.info("relay_health_repository cleared path={}", storagePath);
        } catch (IOException e) {
            log.error("relay_health_repository clear_failed path={} reason={}", storagePath, e.getMessage(), e);
        }
    }

    /**
     * Extracts property prefixes from a Properties object.
     *
     * @param props      The properties to scan
     * @param basePrefix The base prefix to look for (e.g., "metrics.")
     * @return Set of unique prefixes
     */
    private Set<String> extractPrefixes(Properties props, String basePrefix) {
        Set<String> prefixes = new HashSet<>();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(basePrefix)) {
                // Extract the prefix (everything before the last dot)
                int lastDot = key.lastIndexOf('.');
                // Any key under basePrefix contributes everything before its last dot. For
                // "metrics.<b64>.url", that gives "metrics.<b64>". Base64url contains no dots, so
                // each relay yields one prefix.
                if (lastDot > 0) {
                    prefixes.add(key.substring(0, lastDot));
                }
            }
        }
        return prefixes;
    }

    /**
     * The URL-safe alphabet without padding avoids '+', '/' and '=' in keys; '=' would need
     * escaping in the properties format.
     */
    private static final java.util.Base64.Encoder URL_ENCODER =
            java.util.Base64.getUrlEncoder().withoutPadding();
    private static final java.util.Base64.Decoder URL_DECODER =
            java.util.Base64.getUrlDecoder();
    private static final String LEGACY_WSS_PREFIX = "wss___";
    private static final String LEGACY_WS_PREFIX = "ws___";

    /**
     * Sanitizes a URL for safe use as a property key.
     * Uses Base64 URL-safe encoding so arbitrary URLs round-trip reliably.
     *
     * @param url The original URL
     * @return Base64-encoded representation safe for properties keys
     */
    private String sanitizeUrl(String url) {
        return URL_ENCODER.encodeToString(url.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Converts a sanitized URL back to its original form.
     * Attempts Base64 decoding first, then falls back to legacy formats.
     *
     * @param sanitized The sanitized representation
     * @return The original URL
     */
    private String desanitizeUrl(String sanitized) {
        try {
            // A legacy key can happen to be valid Base64url and decode to unrelated text. Only
            // keys that fail to decode reach the legacy path.
            byte[] decoded = URL_DECODER.decode(sanitized);
            return new String(decoded, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Legacy fallback for keys that used string replacement.
            return legacyDesanitizeUrl(sanitized);
        }
    }

    private String legacyDesanitizeUrl(String legacyEncoded) {
        if (legacyEncoded.startsWith(LEGACY_WSS_PREFIX)) {
            return rebuildLegacyUrl("wss://", legacyEncoded, LEGACY_WSS_PREFIX.length());
        }
        if (legacyEncoded.startsWith(LEGACY_WS_PREFIX)) {
            return rebuildLegacyUrl("ws://", legacyEncoded, LEGACY_WS_PREFIX.length());
        }
        // Legacy decoding turns every '_' into '.', so underscores that were in the original host
        // or path cannot be recovered.
        return legacyEncoded.replace("_", ".");
    }

    private String rebuildLegacyUrl(String protocol, String encoded, int prefixLength) {
        return protocol + encoded.substring(prefixLength).replace("_", ".");
    }
}
