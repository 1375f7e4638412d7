/*
 * Measures the average time of NostrEvent.generateDeterministicId for content of 64, 256 and 1024
 * characters, with the pubkey string, the kind number, the tags and the timestamp held fixed.
 * Setup builds every input once per trial, so the measured method contains only the id call and
 * the Blackhole sink.
 */
package xyz.lanlevio.wallet.bench;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.openjdk.jmh.annotations.Benchmark;
import org.openjdk.jmh.annotations.BenchmarkMode;
import org.openjdk.jmh.annotations.Fork;
import org.openjdk.jmh.annotations.Level;
import org.openjdk.jmh.annotations.Measurement;
import org.openjdk.jmh.annotations.Mode;
import org.openjdk.jmh.annotations.OutputTimeUnit;
import org.openjdk.jmh.annotations.Param;
import org.openjdk.jmh.annotations.Scope;
import org.openjdk.jmh.annotations.Setup;
import org.openjdk.jmh.annotations.State;
import org.openjdk.jmh.annotations.Warmup;
import org.openjdk.jmh.infra.Blackhole;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;

/**
 * JMH benchmark measuring event ID generation overhead.
 *
 * <p>Uses the deterministic {@link NostrEvent#generateDeterministicId} method.</p>
 */
@BenchmarkMode({Mode.AverageTime})
@OutputTimeUnit(TimeUnit.MILLISECONDS)
@Warmup(iterations = 3, time = 1)
@Measurement(iterations = 8, time = 1)
@Fork(value = 1, jvmArgs = {"-Xms512m", "-Xmx512m"})
@State(Scope.Benchmark)
public class RelayPublishBenchmark {

    @Param({"64", "256", "1024"})
    public int contentSize;

    private String content;
    private List<List<String>> tags;
    // Captured once in setup, so every invocation passes the same timestamp and clock reads stay
    // out of the timing.
    private Instant now;

    @Setup(Level.Trial)
    public void setup() {
        // The content length equals contentSize, which is the only input that varies between runs.
        this.content = "x".repeat(contentSize);
        this.tags = List.of(List.of("amount", "1000"), List.of("proofs", "10"));
        this.now = Instant.now();
    }

    /**
     * Benchmark deterministic event ID generation.
     */
    @Benchmark
    public void generateEventId(Blackhole bh) {
        // Every argument is identical across invocations, so each call hashes the same event and
        // differs from other runs only in content length.
        String id = NostrEvent.generateDeterministicId(
                "npub1benchpubkey", 10019, content, tags, now);
        bh.consume(id);
    }
}
