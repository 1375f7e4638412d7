package xyz.lanlevio.wallet.core;

import java.util.Map;

import lombok.Getter;

/**
 * Snapshot of a wallet's unspent balance: the total plus a breakdown keyed
 * by denomination.
 */
public class UnspentSummary {
    @Getter
    private final long total;
    @Getter
    private final Map<Integer, Long> byAmount;
    public UnspentSummary(long total, Map<Integer, Long> byAmount) {
        this.total = total;
        // Map.copyOf throws on a null map or null entries, and it gives an unmodifiable snapshot.
        // The total is not checked against the sum of the map.
        this.byAmount = Map.copyOf(byAmount);
    }
}
