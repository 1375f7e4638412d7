/*
 * Times one call of the adapter's hashToCurveBaseKey on a single 32-byte input, averaged in
 * microseconds over eight one-second measurement iterations after three warmup iterations, in one
 * forked JVM with a fixed 512 MB heap. Setup builds the adapter and the input once per trial, so
 * the measured method holds only the hash call and the Blackhole sink.
 */
package xyz.lanlevio.wallet.bench;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import org.openjdk.jmh.annotations.Benchmark;
import org.openjdk.jmh.annotations.BenchmarkMode;
import org.openjdk.jmh.annotations.Fork;
import org.openjdk.jmh.annotations.Level;
import org.openjdk.jmh.annotations.Measurement;
import org.openjdk.jmh.annotations.Mode;
import org.openjdk.jmh.annotations.OutputTimeUnit;
import org.openjdk.jmh.annotations.Scope;
import org.openjdk.jmh.annotations.Setup;
import org.openjdk.jmh.annotations.State;
import org.openjdk.jmh.annotations.Warmup;
import org.openjdk.jmh.infra.Blackhole;

import xyz.lanlevio.cashu.common.BaseKey;
import xyz.lanlevio.wallet.core.crypto.BDHKECryptoAdapter;
import xyz.lanlevio.wallet.core.crypto.CryptoAdapter;

/**
 * JMH benchmark measuring BDHKE curve operations overhead.
 */
@BenchmarkMode({Mode.AverageTime})
@OutputTimeUnit(TimeUnit.MICROSECONDS)
@Warmup(iterations = 3, time = 1)
@Measurement(iterations = 8, time = 1)
@Fork(value = 1, jvmArgs = {"-Xms512m", "-Xmx512m"})
@State(Scope.Benchmark)
public class CryptoBenchmark {

    private CryptoAdapter crypto;
    private byte[] secret;

    @Setup(Level.Trial)
    public void setup() {
        this.crypto = new BDHKECryptoAdapter();
        this.secret = new byte[32];
        // Random bytes are drawn once per trial, so every invocation hashes the same input and
        // SecureRandom cost stays out of the timing.
        new SecureRandom().nextBytes(secret);
    }

    @Benchmark
    public void hashToCurve(Blackhole bh) {
        BaseKey key = crypto.hashToCurveBaseKey(secret);
        bh.consume(key);
    }
}
