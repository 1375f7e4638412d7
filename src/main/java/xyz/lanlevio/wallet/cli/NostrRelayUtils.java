package xyz.lanlevio.wallet.cli;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Relay list helpers for CLI options.
 */
public final class NostrRelayUtils {

    private NostrRelayUtils() {}

    /**
     * Trims each relay URL, drops blanks, strips one trailing slash and removes duplicates in
     * order. Null or empty input gives an empty list, which callers read as "use the configured
     * relays".
     */
    public static List<String> normalize(List<String> relays) {
        if (relays == null || relays.isEmpty()) {
            return List.of();
        }
        Set<String> unique = new LinkedHashSet<>();
        for (String relay : relays) {
            if (relay == null || relay.isBlank()) {
                continue;
            }
            String trimmed = relay.trim();
            // Only one trailing slash is stripped: "relay//" becomes "relay/", which stays
            // distinct from "relay". Matching is exact, so values that differ only in case are
            // both kept.
            unique.add(trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed);
        }
        return new ArrayList<>(unique);
    }
}
