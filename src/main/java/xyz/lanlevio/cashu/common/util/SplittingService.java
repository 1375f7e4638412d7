package xyz.lanlevio.cashu.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Splits an amount into the denominations a keyset can sign.
 */
public class SplittingService {

    /**
     * Greedy split, largest denomination first: with power-of-two keys this is the binary
     * decomposition of NUT-00 (13 gives 1, 4, 8).
     *
     * @param amount the amount to split; zero gives no parts
     * @param denominations the amounts the keyset has keys for
     * @return the parts, ascending
     * @throws IllegalArgumentException when the amount is negative or the denominations cannot
     *                                  make it exactly
     */
    public List<Integer> split(long amount, Set<Integer> denominations) {
        if (amount < 0) {
            throw new IllegalArgumentException("Cannot split a negative amount: " + amount);
        }
        // Null and non-positive denominations are dropped before sorting. A null would make the
        // comparator throw, and a zero would keep the loop below from ending.
        List<Integer> largestFirst = denominations.stream()
                .filter(d -> d != null && d > 0)
                .sorted(Comparator.reverseOrder())
                .toList();
        List<Integer> parts = new ArrayList<>();
        long remaining = amount;
        for (int denomination : largestFirst) {
            // Each denomination is taken as many times as it fits before moving to a smaller one.
            while (remaining >= denomination) {
                parts.add(denomination);
                remaining -= denomination;
            }
        }
        if (remaining != 0) {
            throw new IllegalArgumentException("Amount " + amount
                    + " cannot be made from the keyset's denominations " + denominations);
        }
        // Parts were added largest first; reversing makes them ascending, e.g. 8, 4, 1 becomes 1,
        // 4, 8.
        Collections.reverse(parts);
        return parts;
    }
}
