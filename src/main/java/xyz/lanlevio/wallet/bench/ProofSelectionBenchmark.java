/*
 * Compares ProofSelector's two exact-sum selection methods on one synthetic proof list, for each
 * of the twelve combinations of proofCount and targetAmount. Setup builds the list once per trial
 * with generateProofs. Each benchmark passes the selector a fresh copy of the list and sinks the
 * Optional result into the Blackhole so that the call is not eliminated.
 */
package xyz.lanlevio.wallet.bench;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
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

import xyz.lanlevio.wallet.core.proof.ProofRecord;
import xyz.lanlevio.wallet.core.proof.ProofSelector;
import xyz.lanlevio.wallet.core.proof.Selection;

/**
 * JMH benchmark comparing DFS vs DP exact-sum selection across proof counts and targets.
 */
@BenchmarkMode({Mode.AverageTime})
@OutputTimeUnit(TimeUnit.MILLISECONDS)
@Warmup(iterations = 3, time = 1)
@Measurement(iterations = 8, time = 1)
@Fork(value = 1, jvmArgs = {"-Xms512m", "-Xmx512m"})
@State(Scope.Benchmark)
public class ProofSelectionBenchmark {

    @Param({"10", "100", "1000"})
    public int proofCount;

    @Param({"8", "128", "4096", "16384"})
    public long targetAmount;

    private List<ProofRecord> proofs;

    @Setup(Level.Trial)
    public void setup() {
        this.proofs = generateProofs(proofCount);
    }

    @Benchmark
    public void selectExactDfs(Blackhole bh) {
        // The per-call copy keeps the shared trial list unchanged if the selector reorders or
        // edits its argument, and both benchmarks pay the same copy cost.
        Optional<Selection> sel = ProofSelector.selectExact(new ArrayList<>(proofs), targetAmount);
        bh.consume(sel);
    }

    @Benchmark
    public void selectExactDp(Blackhole bh) {
        Optional<Selection> sel = ProofSelector.selectExactDP(new ArrayList<>(proofs), targetAmount);
        bh.consume(sel);
    }

    private static List<ProofRecord> generateProofs(int count) {
        List<ProofRecord> list = new ArrayList<>(count);
        int[] denoms = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024};
        for (int i = 0; i < count; i++) {
            // Amounts cycle through the eleven powers of two from 1 to 1024; for example, i = 12
            // gives 12 % 11 = 1 and amount 2. With proofCount 10 the amounts total 1023, so no
            // subset can reach the targets 4096 or 16384.
            int amount = denoms[i % denoms.length];
            // The one-byte array wraps past 127, so with 1000 proofs its values repeat (i = 0 and
            // i = 256 both give 0), while ids stay unique as i + 1.
            list.add(new ProofRecord(i + 1L, "https://mint.example", "sat", amount, "aa".repeat(64), new byte[]{(byte)i}, "01".repeat(32)));
        }
        return list;
    }
}
