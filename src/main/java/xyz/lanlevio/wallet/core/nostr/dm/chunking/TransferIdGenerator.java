package xyz.lanlevio.wallet.core.nostr.dm.chunking;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

/**
 * Derives the transfer id that groups the chunks of one chunked token transfer.
 *
 * <p>The id is deterministic, so a resend of the same transfer gets the same id and the
 * receiver's replay protection recognises it. The source is chosen in this order: the payment
 * request id, then the voucher id, then the recipient pubkey together with the payload checksum.
 * The chosen source is hashed with SHA-256 and returned as lowercase hex.</p>
 */
public class TransferIdGenerator {

    /**
     * @param paymentRequestId payment request id, or {@code null}/blank when absent
     * @param voucherId voucher id, or {@code null}/blank when absent
     * @param recipientPubkey recipient pubkey (hex, compared case-insensitively)
     * @param payloadSha256 checksum of the transfer payload (hex, compared case-insensitively)
     * @return 64-character lowercase hex transfer id
     */
    public String generate(String paymentRequestId, String voucherId, String recipientPubkey, String payloadSha256) {
        String source;
        // The payment request id wins even when a voucher id is also present. The prefixes keep
        // the three sources apart, so a payment request id and a voucher id with the same text
        // still hash to different ids.
        if (hasText(paymentRequestId)) {
            // Only surrounding whitespace is removed; case is kept here, unlike in the recipient
            // fallback, so ids that differ only in case give different transfer ids.
            source = "payment_request:" + paymentRequestId.trim();
        } else if (hasText(voucherId)) {
            source = "voucher:" + voucherId.trim();
        } else {
            // Hex values differ only in case when they name the same key or digest, so both are
            // lowercased before hashing.
            source = "recipient:" + normalize(recipientPubkey) + ":" + normalize(payloadSha256);
        }
        return sha256Hex(source);
    }

    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

    private static String normalize(String value) {
        // A null value becomes empty instead of throwing, so the fallback branch always produces
        // an id.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static String sha256Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // HexFormat.of() emits lowercase digits, and the 32-byte digest becomes 64 characters.
            return HexFormat.of().formatHex(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java SE platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }
}
