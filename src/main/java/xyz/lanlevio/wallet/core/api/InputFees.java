package xyz.lanlevio.wallet.core.api;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import xyz.lanlevio.cashu.common.ActiveKeySet;
import xyz.lanlevio.cashu.entities.rest.GetActiveKeySetsResponse;

/**
 * Per-keyset input fees, resolved once from the mint's published keysets.
 *
 * <p>The fee for a set of inputs is {@code ceil(sum(input fee ppk) / 1000)}, where each input is
 * charged the ppk of the keyset it names.</p>
 *
 * <p>Instances are immutable snapshots.</p>
 */
public final class InputFees {

    private static final int PARTS_PER_THOUSAND = 1000;

    /**
     * Keyset id to input fee in parts per thousand of one unit.
     */
    private final Map<String, Integer> ppkByKeyset;

    private InputFees(final Map<String, Integer> ppkByKeyset) {
        // Copying makes the snapshot immutable and rejects null keys or values.
        this.ppkByKeyset = Map.copyOf(ppkByKeyset);
    }

    /**
     * Builds the snapshot from keysets carrying their input-fee rate.
     *
     * @param keysets active keysets carrying their {@code inputFeePpk} metadata
     * @return an immutable snapshot; negative rates are treated as zero
     */
    public static InputFees of(final Collection<ActiveKeySet> keysets) {
        // A keyset id listed twice keeps the rate of its last occurrence.
        final Map<String, Integer> ppk = new HashMap<>();
        for (final ActiveKeySet keyset : keysets) {
            // Rates are clamped at zero so a negative rate can never reduce a fee.
            ppk.put(keyset.getId(), Math.max(0, keyset.getInputFeePpk()));
        }
        return new InputFees(ppk);
    }

    /**
     * Resolves the fee rate of every active keyset on a mint.
     *
     * @param mintApi client used to fetch the keysets
     * @param mintUrl the mint to resolve
     * @return the snapshot for that mint
     * @throws IllegalStateException when the mint publishes no active keysets
     */
    public static InputFees of(final MintApi mintApi, final String mintUrl) {
        final GetActiveKeySetsResponse response = mintApi.activeKeysets(mintUrl);
        // A missing or empty keyset list is an error rather than an empty snapshot, so a zero fee
        // is never inferred from no data.
        if (response == null
                || response.getActiveKeySets() == null
                || response.getActiveKeySets().isEmpty()) {
            throw new IllegalStateException(
                    "the mint at " + mintUrl + " publishes no keysets, so input fees are unknown");
        }
        return of(response.getActiveKeySets());
    }

    /**
     * The fee for spending one input of each listed keyset.
     *
     * @param inputKeysetIds the keyset of each input token
     * @return the fee, in whole units, rounded up
     * @throws IllegalArgumentException when an input names a keyset the mint does not publish
     */
    public long feeFor(final List<String> inputKeysetIds) {
        // Rates are summed before rounding: three inputs at 400 ppk give 1200 parts, which costs
        // 2, not 3 if each were rounded alone.
        long parts = 0;
        // An empty list yields 0 parts and a fee of 0.
        for (final String keysetId : Objects.requireNonNull(inputKeysetIds, "inputKeysetIds")) {
            parts += ppkOf(keysetId);
        }
        return ceilThousandths(parts);
    }

    /**
     * The fee for {@code count} inputs that all name one keyset.
     *
     * @param keysetId the keyset of every input
     * @param count    the number of inputs
     * @return the fee, in whole units, rounded up
     * @throws IllegalArgumentException when the keyset is not published by the mint
     */
    public long feeFor(final String keysetId, final int count) {
        // Widened to long before multiplying so large counts do not overflow int; 5 inputs at 250
        // ppk give 1250 parts, a fee of 2.
        return ceilThousandths((long) ppkOf(keysetId) * count);
    }

    /**
     * Whether any keyset charges a non-zero input fee.
     */
    public boolean chargesAnything() {
        return ppkByKeyset.values().stream().anyMatch(ppk -> ppk > 0);
    }

    /**
     * Whether a single input of {@code amount} units from this keyset is worth more than its input fee rate.
     *
     * @throws IllegalArgumentException when the keyset is not published by the mint
     */
    public boolean isWorthMoreThanItsFee(final String keysetId, final long amount) {
        // Compares in thousandths: an amount of 1 against 1000 ppk gives 1000 > 1000, false, so an
        // input exactly equal to its fee is not worth spending.
        return amount * PARTS_PER_THOUSAND > ppkOf(keysetId);
    }

    /**
     * Unknown keysets throw instead of defaulting to zero, so fees are never underestimated.
     */
    private int ppkOf(final String keysetId) {
        final Integer ppk = ppkByKeyset.get(keysetId);
        if (ppk == null) {
            throw new IllegalArgumentException(
                    "the mint publishes no fee for keyset " + keysetId);
        }
        return ppk;
    }

    /**
     * floorDiv keeps the ceiling correct for zero: 0 gives 0, 1 gives 1, 1000 gives 1, 1001 gives
     * 2.
     */
    private static long ceilThousandths(final long parts) {
        // ceiling division by 1000
        return Math.floorDiv(parts + PARTS_PER_THOUSAND - 1, PARTS_PER_THOUSAND);
    }
}
