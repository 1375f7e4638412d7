/*
 * Round-trips relay health state through RelayHealthRepository, backed by a properties file inside
 * a JUnit temporary directory. Each test saves a metrics map and an evicted-relay map, both keyed
 * by URL, then loads a RelayHealthSnapshot and compares fields. setUp binds a new repository to
 * one file path per test, and tearDown calls clear, which the clear test shows deletes that file.
 * The tests also show that a save replaces the whole file rather than merging into it, and that
 * loading a missing file gives an empty snapshot.
 */
package xyz.lanlevio.wallet.core.nostr.relay;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Unit tests for {@link RelayHealthRepository}.
 */
class RelayHealthRepositoryTest {

    /**
     * JUnit creates a new directory for each test and removes it afterwards, so files from one
     * test never reach another.
     */
    @TempDir
    Path tempDir;

    private RelayHealthRepository repository;
    private Path testFile;

    @BeforeEach
    void setUp() {
        testFile = tempDir.resolve("relay-health-test.properties");
        repository = new RelayHealthRepository(testFile);
    }

    /**
     * Tests that never save still run this clear, so clear is expected to cope with an absent
     * file.
     */
    @AfterEach
    void tearDown() {
        // Clean up test file
        repository.clear();
    }

    @Test
    void saveAndLoadEmptyState() {
        repository.save(Map.of(), Map.of());

        RelayHealthSnapshot loaded = repository.load();

        // Two empty maps still load back as an empty snapshot.
        assertTrue(loaded.isEmpty());
    }

    @Test
    void saveAndLoadMetrics() {
        // Arguments, as the assertions below read them: URL, p95 latency, successful operations,
        // total operations, successful connections, connection attempts, then a timestamp.
        RelayMetrics metrics = new RelayMetrics(
                "wss://relay.example",
                Duration.ofMillis(250),
                95,
                100,
                9,
                10,
                Instant.now()
        );

        repository.save(Map.of("wss://relay.example", metrics), Map.of());

        RelayHealthSnapshot loaded = repository.load();

        assertEquals(1, loaded.metrics().size());
        RelayMetrics loadedMetrics = loaded.metrics().get("wss://relay.example");
        assertNotNull(loadedMetrics);
        assertEquals(95, loadedMetrics.successfulOperations());
        assertEquals(100, loadedMetrics.totalOperations());
        assertEquals(9, loadedMetrics.successfulConnections());
        assertEquals(10, loadedMetrics.connectionAttempts());
        // The timestamp is not compared, so only the counters and latency are required to survive
        // the text round trip.
        assertEquals(Duration.ofMillis(250), loadedMetrics.p95Latency());
    }

    @Test
    void saveAndLoadEvictedRelays() {
        // Arguments are the URL, a timestamp, evictionScore 25.0 and retryCount 2, as checked
        // below.
        EvictedRelay evicted = new EvictedRelay(
                "wss://evicted.example",
                Instant.now(),
                25.0,
                2
        );

        repository.save(Map.of(), Map.of("wss://evicted.example", evicted));

        RelayHealthSnapshot loaded = repository.load();

        assertEquals(1, loaded.evictedRelays().size());
        EvictedRelay loadedEvicted = loaded.evictedRelays().get("wss://evicted.example");
        assertNotNull(loadedEvicted);
        // Exact double equality, so the score must be written and parsed back without loss.
        assertEquals(25.0, loadedEvicted.evictionScore());
        assertEquals(2, loadedEvicted.retryCount());
    }

    @Test
    void saveAndLoadCompleteState() {
        RelayMetrics metrics1 = new RelayMetrics(
                "wss://relay1.example",
                Duration.ofMillis(100),
                100,
                100,
                10,
                10,
                Instant.now()
        );

        RelayMetrics metrics2 = new RelayMetrics(
                "wss://relay2.example",
                Duration.ofMillis(500),
                80,
                100,
                8,
                10,
                Instant.now()
        );

        // The factory takes only URL and score and supplies the remaining fields itself.
        EvictedRelay evicted = EvictedRelay.create("wss://evicted.example", 20.0);

        Map<String, RelayMetrics> metricsMap = Map.of(
                "wss://relay1.example", metrics1,
                "wss://relay2.example", metrics2
        );

        Map<String, EvictedRelay> evictedMap = Map.of("wss://evicted.example", evicted);

        repository.save(metricsMap, evictedMap);

        RelayHealthSnapshot loaded = repository.load();

        assertEquals(2, loaded.metrics().size());
        // Only sizes are checked: both maps must come back from the one file without one
        // overwriting the other.
        assertEquals(1, loaded.evictedRelays().size());
    }

    @Test
    void loadNonExistentFileReturnsEmptySnapshot() {
        Path nonExistent = tempDir.resolve("nonexistent.properties");
        RelayHealthRepository repo = new RelayHealthRepository(nonExistent);

        RelayHealthSnapshot loaded = repo.load();

        // A missing file is not an error; load returns an empty snapshot.
        assertTrue(loaded.isEmpty());
    }

    @Test
    void clearRemovesFile() {
        RelayMetrics metrics = RelayMetrics.initial("wss://relay.example");

        repository.save(Map.of("wss://relay.example", metrics), Map.of());
        // Saving creates the file at the path given to the constructor.
        assertTrue(testFile.toFile().exists());

        repository.clear();
        assertFalse(testFile.toFile().exists());
    }

    @Test
    void multipleSavesOverwritePrevious() {
        RelayMetrics metrics1 = RelayMetrics.initial("wss://relay1.example");
        repository.save(Map.of("wss://relay1.example", metrics1), Map.of());

        RelayMetrics metrics2 = RelayMetrics.initial("wss://relay2.example");
        // The second save holds only relay2, and the load shows relay1 gone, so each save replaces
        // the stored contents instead of merging.
        repository.save(Map.of("wss://relay2.example", metrics2), Map.of());

        RelayHealthSnapshot loaded = repository.load();

        assertEquals(1, loaded.metrics().size());
        assertTrue(loaded.metrics().containsKey("wss://relay2.example"));
        assertFalse(loaded.metrics().containsKey("wss://relay1.example"));
    }

    @Test
    void handlesMetricsWithoutLatency() {
        // A null p95 latency must come back as null, not as zero and not as a parse failure.
        RelayMetrics metrics = new RelayMetrics(
                "wss://relay.example",
                null,  // No latency data
                50,
                100,
                5,
                10,
                Instant.now()
        );

        repository.save(Map.of("wss://relay.example", metrics), Map.of());

        RelayHealthSnapshot loaded = repository.load();

        RelayMetrics loadedMetrics = loaded.metrics().get("wss://relay.example");
        assertNotNull(loadedMetrics);
        assertNull(loadedMetrics.p95Latency());
    }

    @Test
    void handlesSpecialCharactersInUrls() {
        // The colon and slashes in this URL matter because colons act as separators in the
        // properties format; the URL must come back intact as both the map key and the relayUrl
        // field.
        String complexUrl = "wss://relay.example.com:443/path";
        RelayMetrics metrics = RelayMetrics.initial(complexUrl);
        EvictedRelay evicted = EvictedRelay.create(complexUrl, 10.0);

        repository.save(Map.of(complexUrl, metrics), Map.of(complexUrl, evicted));

        RelayHealthSnapshot loaded = repository.load();

        assertEquals(1, loaded.metrics().size());
        assertTrue(loaded.metrics().containsKey(complexUrl));

        RelayMetrics loadedMetrics = loaded.metrics().get(complexUrl);
        assertNotNull(loadedMetrics);
        assertEquals(complexUrl, loadedMetrics.relayUrl());
    }

    @Test
    void preservesEvictedRelayUrlsWithSpecialCharacters() {
        // The same URL is used with no metrics saved, so only the evicted-relay entries have to
        // preserve it as key and field.
        String complexUrl = "wss://relay.example.com:443/path";
        EvictedRelay evictedRelay = EvictedRelay.create(complexUrl, 12.5);

        repository.save(Map.of(), Map.of(complexUrl, evictedRelay));

        RelayHealthSnapshot loaded = repository.load();

        assertEquals(1, loaded.evictedRelays().size());
        assertTrue(loaded.evictedRelays().containsKey(complexUrl));

        EvictedRelay loadedRelay = loaded.evictedRelays().get(complexUrl);
        assertNotNull(loadedRelay);
        assertEquals(complexUrl, loadedRelay.relayUrl());
    }
}
