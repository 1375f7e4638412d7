package xyz.lanlevio.wallet.cli;

import java.util.Map;

import xyz.lanlevio.wallet.core.util.HexCaseUtils;

/**
 * CLI utilities for wallet command-line operations.
 * Contains validation helpers and backend configuration checks.
 */
public final class CliUtils {

    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private CliUtils() {}

    /**
     * Ensures H2 storage backend is configured via system environment.
     * @throws IllegalStateException if WALLET_STORAGE is not set to 'h2'
     */
    public static void ensureH2Backend() {
        ensureH2Backend(System.getenv());
    }

    /**
     * Ensures H2 storage backend is configured (package-private).
     * @param env environment variables map
     * @throws IllegalStateException if WALLET_STORAGE is not set to 'h2'
     */
    static void ensureH2Backend(Map<String, String> env) {
        // An unset WALLET_STORAGE counts as "file", so a missing variable fails the check just
        // like an explicit non-H2 value.
        String storage = env.getOrDefault("WALLET_STORAGE", "file");
        // The comparison ignores case, so "H2" and "h2" both pass.
        if (!"h2".equalsIgnoreCase(storage)) {
            throw new IllegalStateException(
                    "H2 backend required: set WALLET_STORAGE=h2 for persistence");
        }
    }

    /**
     * Validates and normalizes keyset ID.
     *
     * <p><b>Validation:</b></p>
     * <ul>
     *   <li>Must be exactly 64 hex characters (32 bytes)</li>
     *   <li>Mixed-case input is rejected; output normalized to lowercase</li>
     * </ul>
     *
     * @param keyset the keyset ID to validate, or null for default
     * @return normalized lowercase keyset ID, or null if input was null/empty
     * @throws IllegalArgumentException if keyset ID has invalid length or characters
     */
    public static String normalizeKeysetId(String keyset) {
        // Null and blank input both mean "use the default keyset" and return null rather than
        // throwing.
        if (keyset == null) return null;
        String trimmed = keyset.trim();
        if (trimmed.isEmpty()) return null;

        // The mixed-case check runs before the format check, so a 64-char string mixing upper and
        // lower hex letters gets the mixed-case message, not the length one.
        if (HexCaseUtils.hasMixedCaseHexLetters(trimmed)) {
            throw new IllegalArgumentException(
                    "Invalid keyset id. Mixed-case not allowed; use lowercase 64-hex. " +
                    "Suggestion: Provide a 64-character lowercase hex string (32 bytes) without 0x prefix.");
        }

        // The pattern still admits all-uppercase hex; such input passes and is lowercased on
        // return.
        if (!trimmed.matches("[0-9a-fA-F]{64}")) {
            throw new IllegalArgumentException(
                    "Invalid keyset id length. Must be exactly 64 hex characters. " +
                    "Suggestion: Provide a 64-character lowercase hex string (32 bytes) without 0x prefix.");
        }
        return trimmed.toLowerCase();
    }
}
