package xyz.lanlevio.wallet.core.security;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A counting pass over stored proof secrets, tallied per unit and per
 * {@link SecretLayer}.
 *
 * <p>The census is proof-type agnostic (a small proof projection in), so it holds
 * no wallet objects: per unit and per {@link SecretLayer} it tallies proofs and
 * value. Callers layer their own reporting rules on top; the classification
 * that produces the states comes from {@link SecretLayerClassifier}.</p>
 *
 * @param expected the layering a healthy row holds under the current configuration
 * @param byUnit   per-unit tallies, keyed by {@link SecretLayer}
 */
public record ProofSecretLayerCensus(SecretLayer expected,
        Map<String, Map<SecretLayer, ProofSecretLayerCensus.Tally>> byUnit) {

    /** Bucket for proofs carrying no unit. */
    public static final String UNKNOWN_UNIT = "unknown";

    /**
     * @param proofs number of proofs in the bucket
     * @param value  their summed face value
     */
    public record Tally(long proofs, long value) {
        /** Zero tally, for absent buckets. */
        public static final Tally NONE = new Tally(0L, 0L);

        /**
         * Each call counts one proof and adds its amount; the sum is plain long addition, so it is
         * not checked for overflow.
         */
        Tally with(long amount) {
            return new Tally(proofs + 1, value + amount);
        }
    }

    /** One populated (unit, state) pair that is not the expected layering. */
    public record Deviation(String unit, SecretLayer layer, Tally tally) {
    }

    /** Units are kept in sorted order and each unit's states in the enum's order. */
    public ProofSecretLayerCensus {
        // The maps are copied into a TreeMap and EnumMaps, so later builder calls cannot change
        // this census and iteration order is fixed: units sorted, states in enum order.
        Map<String, Map<SecretLayer, Tally>> copy = new TreeMap<>();
        byUnit.forEach((unit, tallies) -> {
            Map<SecretLayer, Tally> ordered = new EnumMap<>(SecretLayer.class);
            ordered.putAll(tallies);
            copy.put(unit, Collections.unmodifiableMap(ordered));
        });
        // Both levels are wrapped unmodifiable, so units() and tally() hand out read-only views.
        byUnit = Collections.unmodifiableMap(copy);
    }

    public Set<String> units() {
        return byUnit.keySet();
    }

    public Tally tally(String unit, SecretLayer layer) {
        // An absent unit or state reads as Tally.NONE rather than null, so callers can report zero
        // counts without checking.
        return byUnit.getOrDefault(unit, Map.of()).getOrDefault(layer, Tally.NONE);
    }

    /** Every populated state that is not the expected layering, ordered by unit. */
    public List<Deviation> deviations() {
        // Order follows the sorted units and then the enum order of states. A unit holding only
        // the expected layering contributes nothing here.
        return byUnit.entrySet().stream()
                .flatMap(unit -> unit.getValue().entrySet().stream()
                        .filter(state -> state.getKey() != expected)
                        .map(state -> new Deviation(unit.getKey(), state.getKey(), state.getValue())))
                .toList();
    }

    /** Human-readable deviation lines, for the warnings a caller surfaces. */
    public List<String> describeDeviations() {
        // Each line reads like "unit=sat state=plaintext expected=one_layer proofs=3 value=40".
        return deviations().stream()
                .map(deviation -> "unit=" + deviation.unit()
                        + " state=" + deviation.layer().label()
                        + " expected=" + expected.label()
                        + " proofs=" + deviation.tally().proofs()
                        + " value=" + deviation.tally().value())
                .toList();
    }

    /** Accumulates tallies one proof at a time. */
    public static final class Builder {

        private final SecretLayer expected;
        private final Map<String, Map<SecretLayer, Tally>> byUnit = new TreeMap<>();

        public Builder(SecretLayer expected) {
            this.expected = expected;
        }

        public Builder add(String unit, SecretLayer layer, long amount) {
            // Null, empty or whitespace-only units are pooled under UNKNOWN_UNIT, so they never
            // become separate keys.
            String key = (unit == null || unit.isBlank()) ? UNKNOWN_UNIT : unit;
            Map<SecretLayer, Tally> tallies = byUnit.computeIfAbsent(key, ignored -> new EnumMap<>(SecretLayer.class));
            // A repeat (unit, layer) pair adds onto the existing tally rather than replacing it.
            tallies.put(layer, tallies.getOrDefault(layer, Tally.NONE).with(amount));
            return this;
        }

        public ProofSecretLayerCensus build() {
            // The constructor copies the builder's maps, so the builder stays usable after
            // build().
            return new ProofSecretLayerCensus(expected, byUnit);
        }
    }
}
