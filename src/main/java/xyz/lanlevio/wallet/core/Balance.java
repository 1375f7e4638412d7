package xyz.lanlevio.wallet.core;

import java.util.Collections;
import java.util.Map;

/**
 * A total value per unit, kept apart by unit rather than summed into a
 * single number.
 */
public final class Balance {

    private final Map<String, Long> totalsByUnit;

    public Balance(Map<String, Long> totalsByUnit) {
        // Copied on entry, so later changes to the caller's map never show here; Map.copyOf
        // rejects null keys and null values.
        this.totalsByUnit = Map.copyOf(totalsByUnit);
    }

    public Map<String, Long> totalsByUnit() {
        return Collections.unmodifiableMap(totalsByUnit);
    }
}
