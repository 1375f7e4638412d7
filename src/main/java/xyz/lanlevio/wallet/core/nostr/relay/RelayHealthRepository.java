/*
 * Persists relay health across restarts by writing two URL-keyed maps, per-relay metrics and
 * evicted relays, into a single Properties file. save() rebuilds the whole file from the maps it
 * is given. load() reads it back, skipping entries that fail to parse and returning an empty
 * snapshot when no file exists. clear() deletes the file. Each property key groups one relay's
 * fields under a prefix built from the Base64 form of its URL. Reading falls back to an older
 * underscore scheme when a stored URL is missing and that Base64 part will not decode. The public
 * methods are synchronized on the instance, so save, load and clear on one repository never
 * overlap.
 */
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
 *
 * <p>Stores relay metrics and eviction state in a Java Properties file,
 * allowing relay health data to survive application restarts.
 *
 * <p>Keys have the form {@code metrics.<sanitized-url>.<field>} and
 * {@code evicted.<sanitized-url>.<field>}, where the sanitized URL is the
 * unpadded URL-safe Base64 encoding of the relay URL.
 */
public class RelayHealthRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(RelayHealthRepository.class);

    /**
     * Unpadded URL-safe Base64 uses only letters, digits, '-' and '_', never '.'. This keeps each
     * key split cleanly at its dots.
     */
    private static final Base64.Encoder URL_ENCODER = Base64.getUrlEncoder().withoutPadding();
    /**
     * The JDK decoder accepts input with the padding left off, which matches how the encoder
     * writes it.
     */
    private static final Base64.Decoder URL_DECODER = Base64.getUrlDecoder();
    /**
     * Scheme markers of the older encoding, which legacyDesanitizeUrl uses to rebuild the scheme.
     */
    private static final String LEGACY_WSS_PREFIX = "wss___";
    private static final String LEGACY_WS_PREFIX = "ws___";

    private final Path storagePath;

    /**
     * Creates a repository using the default storage path from {@link StoragePaths}.
     */
    public RelayHealthRepository() {
        this(StoragePaths.relayHealthFile());
    }

    /**
     * Creates a repository with a custom storage path.
     *
     * @param storagePath the path to the properties file
     */
    public RelayHealthRepository(Path storagePath) {
        this.storagePath = Objects.requireNonNull(storagePath, "storagePath");
    }

    /**
     * Saves the current relay health state to disk.
     *
     * @param metricsMap relay metrics snapshot
     * @param evictedMap evicted relays snapshot
     */
    public synchronized void save(Map<String, RelayMetrics> metricsMap, Map<String, EvictedRelay> evictedMap) {
        Objects.requireNonNull(metricsMap, "metricsMap");
        Objects.requireNonNull(evictedMap, "evictedMap");

        // A fresh Properties object means the file holds exactly the given maps afterwards. Relays
        // missing from either map are dropped from disk.
        Properties props = new Properties();

        // Save metrics
        for (Map.Entry<String, RelayMetrics> entry : metricsMap.entrySet()) {
            String url = entry.getKey();
            RelayMetrics metrics = entry.getValue();
            String sanitized = sanitizeUrl(url);
            String prefix = "metrics." + sanitized;

            // The raw URL is stored alongside the encoded key, so load() normally reads it
            // directly instead of decoding the key.
            props.setProperty(prefix + ".url", url);
            props.setProperty(prefix + ".successfulOperations", String.valueOf(metrics.successfulOperations()));
            props.setProperty(prefix + ".totalOperations", String.valueOf(metrics.totalOperations()));
            props.setProperty(prefix + ".successfulConnections", String.valueOf(metrics.successfulConnections()));
            props.setProperty(prefix + ".connectionAttempts", String.valueOf(metrics.connectionAttempts()));
            // Latency is written only when known. On load, a missing key becomes a null latency.
            if (metrics.p95Latency() != null) {
                props.setProperty(prefix + ".p95LatencyMs", String.valueOf(metrics.p95Latency().toMillis()));
            }
            // Instant.toString gives ISO-8601 text, which Instant.parse reads back in load().
            props.setProperty(prefix + ".capturedAt", metrics.capturedAt().toString());
        }

        // Save evicted relays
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

        // Write to file
        try (FileOutputStream out = new FileOutputStream(storagePath.toFile())) {
            props.store(out, "Relay Health State");
            LOGGER.info("relay_health_repository saved metrics_count={} evicted_count={} path={}",
                    metricsMap.size(), evictedMap.size(), storagePath);
        } catch (IOException e) {
            LOGGER.error("relay_health_repository save_failed path={} reason={}", storagePath, e.getMessage(), e);
            // I/O failures are logged and rethrown unchecked, so the caller sees that nothing was
            // saved.
            throw new RuntimeException("Failed to save relay health state", e);
        }
    }

    /**
     * Loads relay health state from disk.
     *
     * @return snapshot containing loaded metrics and evicted relays
     */
    public synchronized RelayHealthSnapshot load() {
        // A missing file is the normal first-run case. It yields empty maps and the current time
        // rather than an error.
        if (!Files.exists(storagePath)) {
            LOGGER.debug("relay_health_repository load_skipped reason=file_not_found path={}", storagePath);
            return new RelayHealthSnapshot(Map.of(), Map.of(), Instant.now());
        }

        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(storagePath.toFile())) {
            props.load(in);
        } catch (IOException e) {
            LOGGER.error("relay_health_repository load_failed path={} reason={}", storagePath, e.getMessage(), e);
            // An unreadable file fails the whole load, unlike a bad single entry, which is only
            // skipped.
            throw new RuntimeException("Failed to load relay health state", e);
        }

        Map<String, RelayMetrics> metricsMap = new ConcurrentHashMap<>();
        Map<String, EvictedRelay> evictedMap = new ConcurrentHashMap<>();

        // Load metrics
        Set<String> metricPrefixes = extractPrefixes(props, "metrics.");
        for (String prefix : metricPrefixes) {
            try {
                String sanitized = prefix.substring("metrics.".length());
                String url = props.getProperty(prefix + ".url");
                // Entries without a stored URL recover it from the key itself.
                if (url == null) {
                    url = desanitizeUrl(sanitized);
                }

                // Missing counters default to 0. A non-numeric counter throws
                // NumberFormatException, which drops the whole entry.
                long successfulOps = Long.parseLong(props.getProperty(prefix + ".successfulOperations", "0"));
                long totalOps = Long.parseLong(props.getProperty(prefix + ".totalOperations", "0"));
                long successfulConns = Long.parseLong(props.getProperty(prefix + ".successfulConnections", "0"));
                long connAttempts = Long.parseLong(props.getProperty(prefix + ".connectionAttempts", "0"));

                Duration p95Latency = null;
                String latencyStr = props.getProperty(prefix + ".p95LatencyMs");
                if (latencyStr != null) {
                    p95Latency = Duration.ofMillis(Long.parseLong(latencyStr));
                }

                // A missing capturedAt defaults to the time of loading.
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

                // If two prefixes resolve to the same URL, the one processed last wins, and
                // HashSet order is unspecified.
                metricsMap.put(url, metrics);
            } catch (Exception e) {
                LOGGER.warn("relay_health_repository metric_parse_failed prefix={} reason={}", prefix, e.getMessage());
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

                // Missing score and retry count default to 0, and a missing evictedAt defaults to
                // the time of loading.
                double evictionScore = Double.parseDouble(props.getProperty(prefix + ".evictionScore", "0"));
                int retryCount = Integer.parseInt(props.getProperty(prefix + ".retryCount", "0"));
                Instant evictedAt = Instant.parse(props.getProperty(prefix + ".evictedAt", Instant.now().toString()));

                EvictedRelay evicted = new EvictedRelay(url, evictedAt, evictionScore, retryCount);
                evictedMap.put(url, evicted);
            } catch (Exception e) {
                LOGGER.warn("relay_health_repository evicted_parse_failed prefix={} reason={}", prefix, e.getMessage());
            }
        }

        LOGGER.info("relay_health_repository loaded metrics_count={} evicted_count={} path={}",
                metricsMap.size(), evictedMap.size(), storagePath);

        return new RelayHealthSnapshot(metricsMap, evictedMap, Instant.now());
    }

    /**
     * Clears all persisted relay health data from disk.
     */
    public synchronized void clear() {
        try {
            // No error is raised when the file is already absent.
            Files.deleteIfExists(storagePath);
            LOGGER.info("relay_health_repository cleared path={}", storagePath);
        } catch (IOException e) {
            // Unlike save and load, a failed delete is only logged and not rethrown.
            LOGGER.error("relay_health_repository clear_failed path={} reason={}", storagePath, e.getMessage(), e);
        }
    }

    private Set<String> extractPrefixes(Properties props, String basePrefix) {
        Set<String> prefixes = new HashSet<>();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(basePrefix)) {
                // Extract the sanitized URL part: "metrics.xxx.url" -> "metrics.xxx"
                int lastDot = key.lastIndexOf('.');
                // A key with a single dot, such as "metrics.x", yields the prefix "metrics". The
                // later substring call then throws, and that entry is logged and skipped.
                if (lastDot > 0) {
                    prefixes.add(key.substring(0, lastDot));
                }
            }
        }
        return prefixes;
    }

    private String sanitizeUrl(String url) {
        // The URL is encoded as UTF-8 bytes, so non-ASCII URLs round-trip through desanitizeUrl.
        return URL_ENCODER.encodeToString(url.getBytes(StandardCharsets.UTF_8));
    }

    private String desanitizeUrl(String sanitized) {
        try {
            byte[] decoded = URL_DECODER.decode(sanitized);
            return new String(decoded, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return legacyDesanitizeUrl(sanitized);
        }
    }

    private String legacyDesanitizeUrl(String legacyEncoded) {
        // The legacy prefix becomes the scheme followed by "://", and each remaining underscore
        // becomes a dot.
        if (legacyEncoded.startsWith(LEGACY_WSS_PREFIX)) {
            return rebuildLegacyUrl("wss://", legacyEncoded, LEGACY_WSS_PREFIX.length());
        }
        if (legacyEncoded.startsWith(LEGACY_WS_PREFIX)) {
            return rebuildLegacyUrl("ws://", legacyEncoded, LEGACY_WS_PREFIX.length());
        }
        // Without a known prefix, no scheme is added and every underscore is simply turned into a
        // dot.
        return legacyEncoded.replace("_", ".");
    }

    private String rebuildLegacyUrl(String protocol, String encoded, int prefixLength) {
        // prefixLength skips exactly the marker, so only the host and path part is rewritten.
        return protocol + encoded.substring(prefixLength).replace("_", ".");
    }
}
