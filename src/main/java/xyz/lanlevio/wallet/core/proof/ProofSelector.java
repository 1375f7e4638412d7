package xyz.lanlevio.wallet.core.proof;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Selection helpers for ProofRecord, with bounded DFS search and budgets.
 */
public final class ProofSelector {
    private ProofSelector() {}

    private static final int MAX_DFS_INPUTS = 512;
    private static final int MAX_DFS_NODES = 200_000;

    /**
     * Find a subset of proofs that exactly matches the target amount.
     * Bounded DFS (sorted descending) with suffix-sum pruning and
     * node-visits budget. Returns empty when no exact subset is found or budget
     * exhausted.
     */
    public static Optional<Selection> selectExact(List<ProofRecord> rows, long target) {
        // Large inputs are refused outright rather than searched, so more than 512 rows always
        // yields empty.
        if (rows.size() > MAX_DFS_INPUTS) return Optional.empty();
        List<ProofRecord> picked = new ArrayList<>(rows.size());
        List<ProofRecord> sortedRows = new ArrayList<>(rows);
        // Descending order tries large amounts first, so big proofs fill the target in few steps
        // and pruning cuts early.
        sortedRows.sort((a, b) -> Integer.compare(b.amount(), a.amount()));

        // Suffix sums for pruning: suffix[i] = sum of amounts from i..end
        long[] suffix = new long[sortedRows.size() + 1];
        // Example: amounts 8,4,2 give suffix 14,6,2,0.
        for (int i = sortedRows.size() - 1; i >= 0; i--) {
            suffix[i] = suffix[i + 1] + sortedRows.get(i).amount();
        }
        // One-element array so the recursive calls share and decrement a single counter.
        int[] budget = new int[]{MAX_DFS_NODES};
        if (dfsExact(sortedRows, 0, target, picked, suffix, budget)) {
            long sum = picked.stream().mapToLong(ProofRecord::amount).sum();
            return Optional.of(new Selection(new ArrayList<>(picked), sum));
        }
        return Optional.empty();
    }

    private static boolean dfsExact(List<ProofRecord> rows, int idx, long target,
                                    List<ProofRecord> picked, long[] suffix, int[] budget) {
        // Checked before the index bound so a match on the last pick still succeeds; a target of 0
        // returns an empty selection.
        if (target == 0) return true;
        if (idx >= rows.size() || target < 0) return false;
        // Each call past the base cases costs one node; at zero the search gives up and looks like
        // no match.
        if (--budget[0] <= 0) return false; // budget exhausted
        // Prune if remaining sum cannot reach target
        if (suffix[idx] < target) return false;
        // Take
        picked.add(rows.get(idx));
        // Amounts are positive, so taking a proof never overshoots unnoticed: a negative remainder
        // fails on the next call.
        if (dfsExact(rows, idx + 1, target - rows.get(idx).amount(), picked, suffix, budget)) return true;
        // Skip
        picked.remove(picked.size() - 1);
        return dfsExact(rows, idx + 1, target, picked, suffix, budget);
    }

    /**
     * DP-based exact selection with guards. Builds a subset-sum DP over 0..target with
     * reconstruction trace, then returns any subset whose sum equals the target.
     * Returns empty when input is too large, the target is out of guard bounds,
     * or no exact subset exists.
     */
    public static Optional<Selection> selectExactDP(List<ProofRecord> rows, long target) {
        final int MAX_DP_INPUTS = 2048;
        final long MAX_DP_TARGET = 1_000_000L;
        // The target bound caps the DP arrays at about one million entries each.
        if (rows.size() > MAX_DP_INPUTS || target <= 0 || target > MAX_DP_TARGET)
            return Optional.empty();
        int T = (int) target;
        int n = rows.size();
        boolean[] dp = new boolean[T + 1];
        int[] prevSum = new int[T + 1];
        int[] prevIdx = new int[T + 1];
        Arrays.fill(prevSum, -1);
        Arrays.fill(prevIdx, -1);
        dp[0] = true;
        for (int i = 0; i < n; i++) {
            int a = rows.get(i).amount();
            // Descending sums so each proof is used at most once per pass. A non-positive amount
            // would index past the array.
            for (int s = T; s >= a; s--) {
                // Only the first way to reach a sum is recorded, keeping the trace a single chain
                // back to 0.
                if (!dp[s] && dp[s - a]) {
                    dp[s] = true; prevSum[s] = s - a; prevIdx[s] = i;
                }
            }
        }
        if (!dp[T]) return Optional.empty();
        // reconstruct
        List<ProofRecord> picked = new ArrayList<>(rows.size());
        int s = T;
        // Each step subtracts one proof's amount, reaching 0 along the first-found path; example
        // T=6 from 4 and 2 walks 6 to 2 to 0.
        while (s > 0) {
            int i = prevIdx[s];
            if (i < 0) break;
            picked.add(rows.get(i));
            s = prevSum[s];
        }
        long sum = picked.stream().mapToLong(ProofRecord::amount).sum();
        return Optional.of(new Selection(picked, sum));
    }
}
