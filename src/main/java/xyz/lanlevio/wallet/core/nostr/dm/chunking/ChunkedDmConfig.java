package xyz.lanlevio.wallet.core.nostr.dm.chunking;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Explicit wallet-route configuration for chunked token-transfer direct messages.
 *
 * <p>The defaults are disabled. An allowlist of compatible recipients can be configured so
 * that chunking is only used for known recipients.</p>
 *
 * @param enabled whether chunked sending and reassembly are enabled
 * @param requireCompatibleRecipient whether sending and applying inbound chunks require a compatible-recipient allowlist
 * @param compatibleRecipientPubkeys normalized compatible recipient pubkeys
 * @param directSendLimitBytes maximum raw envelope size a generic direct/catchup control channel should carry
 * @param chunkPayloadChars maximum base64 payload characters per chunk
 * @param maxChunks maximum accepted chunk count for one transfer
 * @param maxReassembledBytes maximum original or decompressed payload bytes
 * @param assemblyTtl idle TTL for incomplete in-memory reassembly assemblies
 * @param completedTransferTtl replay-protection TTL for completed transfer identities
 * @param catchupLimit recommended direct-message catchup page size
 * @param compression compression policy for chunked payloads
 */
public record ChunkedDmConfig(
    boolean enabled,
    boolean requireCompatibleRecipient,
    Set<String> compatibleRecipientPubkeys,
    int directSendLimitBytes,
    int chunkPayloadChars,
    int maxChunks,
    int maxReassembledBytes,
    Duration assemblyTtl,
    Duration completedTransferTtl,
    int catchupLimit,
    Compression compression
) {

    public static final int DEFAULT_DIRECT_SEND_LIMIT_BYTES = 32 * 1024;
    public static final int DEFAULT_CHUNK_PAYLOAD_CHARS = 24 * 1024;
    public static final int DEFAULT_MAX_CHUNKS = 16;
    public static final int DEFAULT_MAX_REASSEMBLED_BYTES = 512 * 1024;
    public static final Duration DEFAULT_ASSEMBLY_TTL = Duration.ofMinutes(15);
    public static final Duration DEFAULT_COMPLETED_TRANSFER_TTL = Duration.ofHours(24);
    public static final int DEFAULT_CATCHUP_LIMIT = 500;

    /**
     * Creates and validates chunked DM configuration.
     */
    public ChunkedDmConfig {
        // Recipients are normalized once here, so allowlist lookups only need to normalize the
        // queried key.
        compatibleRecipientPubkeys = normalizeRecipients(compatibleRecipientPubkeys);
        // A null TTL or compression policy falls back to its default, while the numeric limits
        // have no default and must be positive.
        assemblyTtl = assemblyTtl != null ? assemblyTtl : DEFAULT_ASSEMBLY_TTL;
        completedTransferTtl = completedTransferTtl != null ? completedTransferTtl : DEFAULT_COMPLETED_TRANSFER_TTL;
        compression = compression != null ? compression : Compression.defaults();
        requirePositive(directSendLimitBytes, "directSendLimitBytes");
        requirePositive(chunkPayloadChars, "chunkPayloadChars");
        requirePositive(maxChunks, "maxChunks");
        requirePositive(maxReassembledBytes, "maxReassembledBytes");
        requirePositive(catchupLimit, "catchupLimit");
        requirePositiveDuration(assemblyTtl, "assemblyTtl");
        requirePositiveDuration(completedTransferTtl, "completedTransferTtl");
    }

    /**
     * Returns the default disabled configuration.
     *
     * @return default chunked DM configuration
     */
    public static ChunkedDmConfig defaults() {
        // The defaults are disabled and require an allowlist, but the allowlist is empty, so no
        // recipient qualifies until one is configured.
        return new ChunkedDmConfig(
            false,
            true,
            Set.of(),
            DEFAULT_DIRECT_SEND_LIMIT_BYTES,
            DEFAULT_CHUNK_PAYLOAD_CHARS,
            DEFAULT_MAX_CHUNKS,
            DEFAULT_MAX_REASSEMBLED_BYTES,
            DEFAULT_ASSEMBLY_TTL,
            DEFAULT_COMPLETED_TRANSFER_TTL,
            DEFAULT_CATCHUP_LIMIT,
            Compression.defaults()
        );
    }

    /**
     * Returns the default disabled configuration.
     *
     * @return disabled chunked DM configuration
     */
    public static ChunkedDmConfig disabled() {
        return defaults();
    }

    /**
     * Checks whether chunked sends or inbound chunked reassembly are allowed for one recipient.
     *
     * @param recipientPubkey compatible recipient pubkey
     * @return {@code true} when the recipient is allowed by this policy
     */
    public boolean isChunkingAllowedFor(String recipientPubkey) {
        if (!enabled) {
            return false;
        }
        // Once the allowlist requirement is off, every recipient is allowed and the allowlist is
        // never consulted.
        if (!requireCompatibleRecipient) {
            return true;
        }
        String normalizedRecipient = normalizePubkey(recipientPubkey);
        // A blank or null recipient never matches the allowlist.
        return normalizedRecipient != null && compatibleRecipientPubkeys.contains(normalizedRecipient);
    }

    /**
     * Returns a copy with a different enabled flag.
     *
     * @param enabled whether chunked flow should be enabled
     * @return updated config
     */
    public ChunkedDmConfig withEnabled(boolean enabled) {
        return new ChunkedDmConfig(
            enabled,
            requireCompatibleRecipient,
            compatibleRecipientPubkeys,
            directSendLimitBytes,
            chunkPayloadChars,
            maxChunks,
            maxReassembledBytes,
            assemblyTtl,
            completedTransferTtl,
            catchupLimit,
            compression
        );
    }

    /**
     * Normalizes a Nostr pubkey for allowlist checks.
     *
     * @param pubkey raw or normalized pubkey
     * @return lower-case trimmed pubkey, or {@code null} when blank
     */
    public static String normalizePubkey(String pubkey) {
        if (pubkey == null) {
            return null;
        }
        String normalized = pubkey.trim().toLowerCase(Locale.ROOT);
        return normalized.isBlank() ? null : normalized;
    }

    private static Set<String> normalizeRecipients(Set<String> recipients) {
        if (recipients == null || recipients.isEmpty()) {
            return Set.of();
        }
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        for (String recipient : recipients) {
            String normalizedRecipient = normalizePubkey(recipient);
            if (normalizedRecipient != null) {
                normalized.add(normalizedRecipient);
            }
        }
        // The result is immutable; blank entries are dropped and entries differing only in case or
        // surrounding space collapse into one.
        return Set.copyOf(normalized);
    }

    private static void requirePositive(int value, String fieldName) {
        if (value <= 0) {
            throw new IllegalArgumentException(fieldName + " must be positive");
        }
    }

    private static void requirePositiveDuration(Duration duration, String fieldName) {
        if (duration.isNegative() || duration.isZero()) {
            throw new IllegalArgumentException(fieldName + " must be positive");
        }
    }

    /**
     * Compression policy for chunked payloads.
     *
     * @param enabled whether compression is used when beneficial
     * @param thresholdBytes minimum original payload size before compression is attempted
     * @param minRatio compressed/original ratio at or above which the payload is sent uncompressed
     */
    public record Compression(
        boolean enabled,
        int thresholdBytes,
        double minRatio
    ) {
        public static final int DEFAULT_THRESHOLD_BYTES = 1024;
        public static final double DEFAULT_MIN_RATIO = 0.90d;

        public Compression {
            requirePositive(thresholdBytes, "thresholdBytes");
            // Both bounds are exclusive. A ratio of 1 or more would send gzip even when it saves
            // nothing, and 0 would never compress.
            if (Double.isNaN(minRatio) || minRatio <= 0.0d || minRatio >= 1.0d) {
                throw new IllegalArgumentException("minRatio must be between 0 and 1");
            }
        }

        public static Compression defaults() {
            return new Compression(true, DEFAULT_THRESHOLD_BYTES, DEFAULT_MIN_RATIO);
        }
    }
}
