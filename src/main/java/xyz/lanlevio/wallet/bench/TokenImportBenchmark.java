/*
 * Measures TokenV4Codec on generated tokens of 1, 10, 50 or 100 proofs. The benchmarks cover
 * decoding a string encoded once in setup, encoding freshly built tokens, a full
 * encode-then-decode round trip, and decoding followed by per-proof field checks. decodeToken and
 * fullImportSimulation read the encoded field that setup fills, so setup must run first. All
 * benchmarks share one codec per trial.
 */
package xyz.lanlevio.wallet.bench;

import java.util.ArrayList;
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

import xyz.lanlevio.wallet.core.token.TokenEnvelope;
import xyz.lanlevio.wallet.core.token.TokenV4Codec;

/**
 * JMH benchmark measuring token decode throughput.
 *
 * <p>Uses {@link TokenV4Codec} encode/decode, measuring the codec round-trip
 * overhead and the post-decode validation step.</p>
 */
@BenchmarkMode({Mode.AverageTime})
@OutputTimeUnit(TimeUnit.MILLISECONDS)
@Warmup(iterations = 3, time = 1)
@Measurement(iterations = 8, time = 1)
@Fork(value = 1, jvmArgs = {"-Xms512m", "-Xmx512m"})
@State(Scope.Benchmark)
public class TokenImportBenchmark {

    @Param({"1", "10", "50", "100"})
    public int proofCount;

    private String encoded;
    private TokenV4Codec codec;

    @Setup(Level.Trial)
    public void setup() {
        this.codec = new TokenV4Codec();
        // setup declares no checked exceptions, so any failure from building or encoding the token
        // is rethrown unchecked and the trial fails in setup.
        try {
            TokenEnvelope env = generateToken(proofCount);
            this.encoded = codec.encode(env);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Benchmark decoding a pre-encoded token.
     */
    @Benchmark
    public void decodeToken(Blackhole bh) throws Exception {
        TokenEnvelope env = codec.decode(encoded);
        bh.consume(env);
    }

    /**
     * Benchmark encode throughput for token generation.
     */
    @Benchmark
    public void encodeToken(Blackhole bh) throws Exception {
        // Token construction is inside the timed body, so this figure includes building n proofs
        // as well as encoding them.
        TokenEnvelope env = generateToken(proofCount);
        String out = codec.encode(env);
        bh.consume(out);
    }

    /**
     * Benchmark generate -> encode -> decode round-trip.
     */
    @Benchmark
    public void roundTrip(Blackhole bh) throws Exception {
        TokenEnvelope env = generateToken(proofCount);
        String out = codec.encode(env);
        // This decodes the freshly encoded string rather than the setup string, so generation,
        // encoding and decoding are all timed together.
        TokenEnvelope back = codec.decode(out);
        bh.consume(back);
    }

    /**
     * Benchmark the full import simulation: decode token then iterate proof validation.
     */
    @Benchmark
    @BenchmarkMode(Mode.SampleTime)
    @OutputTimeUnit(TimeUnit.MILLISECONDS)
    public void fullImportSimulation(Blackhole bh) throws Exception {
        // SampleTime on this method records the distribution of individual call times instead of
        // the class-wide average; the decode step is the same as in decodeToken.
        TokenEnvelope token = codec.decode(encoded);
        for (TokenEnvelope.TokenProof p : token.proofs()) {
            // Each proof needs a non-null cHex of exactly 128 characters and a non-empty secret; a
            // proof that fails throws IllegalStateException out of the benchmark method.
            if (p.cHex() == null || p.cHex().length() != 128) {
                throw new IllegalStateException("invalid signature length");
            }
            if (p.secret() == null || p.secret().length == 0) {
                throw new IllegalStateException("empty secret");
            }
        }
        bh.consume(token);
    }

    private static TokenEnvelope generateToken(int n) {
        List<TokenEnvelope.TokenProof> proofs = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Proofs are identical except for the last byte of the byte array, (byte) i, which
            // stays distinct for up to 100 proofs.
            proofs.add(new TokenEnvelope.TokenProof(8, "aa".repeat(64), new byte[]{1,2,(byte)i}, "01".repeat(32)));
        }
        return new TokenEnvelope("https://mint.example", "sat", proofs);
    }
}
