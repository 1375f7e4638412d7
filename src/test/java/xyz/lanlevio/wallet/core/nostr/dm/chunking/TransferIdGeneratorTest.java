package xyz.lanlevio.wallet.core.nostr.dm.chunking;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/**
 * Unit tests for {@link TransferIdGenerator}.
 */
class TransferIdGeneratorTest {

    private final TransferIdGenerator generator = new TransferIdGenerator();

    /**
     * Verifies that a payment request id wins when present.
     */
    @Test
    void shouldPreferPaymentRequestId() {
        // Same request id gives the same transfer id, even though the voucher ids and hashes
        // differ.
        String first = generator.generate("req-123", "voucher-1", "recipient", "hash");
        String second = generator.generate("req-123", "voucher-2", "recipient", "other-hash");

        assertThat(first).isEqualTo(second);
    }

    /**
     * Verifies that voucher id is used when the request id is absent.
     */
    @Test
    void shouldFallBackToVoucherId() {
        // With no request id, the voucher id alone decides the result, so the hash difference is
        // ignored.
        String first = generator.generate(null, "voucher-1", "recipient", "hash");
        String second = generator.generate(null, "voucher-1", "recipient", "other-hash");

        assertThat(first).isEqualTo(second);
    }

    /**
     * Verifies that recipient and checksum are used as the final fallback.
     */
    @Test
    void shouldUseRecipientAndChecksumFallback() {
        // The recipient is compared case-insensitively here, while a different checksum gives a
        // different id.
        String first = generator.generate(null, null, "RecipientPubkey", "abc123");
        String second = generator.generate(null, null, "recipientpubkey", "abc123");
        String different = generator.generate(null, null, "recipientpubkey", "different");

        assertThat(first).isEqualTo(second);
        assertThat(different).isNotEqualTo(first);
    }
}
