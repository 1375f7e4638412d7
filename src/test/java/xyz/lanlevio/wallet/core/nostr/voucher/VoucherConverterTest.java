/*
 * Tests the two-way mapping between the wallet's stored voucher record and the signed voucher
 * type. toSignedVoucher builds the signed form from a StoredVoucher, and toStoredVoucher maps it
 * back, either with a status and issue time passed by the caller or, in its one-argument form,
 * with defaults. Each test builds a StoredVoucher through its long positional constructor, with
 * the signature given as 128 repeated hex characters and the last five arguments null. The reverse
 * tests must call toSignedVoucher first, because toStoredVoucher only accepts a SignedVoucher.
 */
package xyz.lanlevio.wallet.core.nostr.voucher;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import xyz.lanlevio.cashu.voucher.domain.BackingStrategy;
import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;
import xyz.lanlevio.wallet.core.state.StoredVoucher;

/**
 * Unit tests for {@link VoucherConverter}.
 */
class VoucherConverterTest {

    /**
     * The signature argument is 128 hex characters; at two characters per byte the signed form
     * must hold 64 signature bytes, which the last assertion checks.
     */
    @Test
    void shouldConvertStoredVoucherToSignedVoucher() {
        // Given
        StoredVoucher stored = new StoredVoucher(
                "voucher-123",
                "issuer-pubkey-hex",
                "sat",
                1000L,
                0,
                null,  // no expiry
                "Test voucher",
                BackingStrategy.MINIMAL,
                1.0,
                Collections.emptyMap(),
                "a".repeat(128),  // 64 bytes in hex = 128 chars
                "issuer-pubkey-hex",
                Instant.now(),
                "issued",
                null, null,
                null, null, null
        );

        // When
        SignedVoucher signed = VoucherConverter.toSignedVoucher(stored);

        // Then
        assertThat(signed.getSecret().getVoucherId()).isEqualTo("voucher-123");
        assertThat(signed.getSecret().getIssuerId()).isEqualTo("issuer-pubkey-hex");
        assertThat(signed.getSecret().getUnit()).isEqualTo("sat");
        assertThat(signed.getSecret().getFaceValue()).isEqualTo(1000L);
        // The null sixth constructor argument must come through as null, not be replaced by some
        // default expiry.
        assertThat(signed.getSecret().getExpiresAt()).isNull();
        assertThat(signed.getSecret().getMemo()).isEqualTo("Test voucher");
        assertThat(signed.getSecret().getBackingStrategy()).isEqualTo(BackingStrategy.MINIMAL);
        assertThat(signed.getSecret().getIssuanceRatio()).isEqualTo(1.0);
        assertThat(signed.getIssuerPublicKey()).isEqualTo("issuer-pubkey-hex");
        // hasSize here counts bytes, not characters, so 64 confirms the hex string was turned into
        // raw bytes rather than copied as text.
        assertThat(signed.getIssuerSignature()).hasSize(64); // 128 hex chars = 64 bytes
    }

    /**
     * Starts from a stored record with a non-null expiry so that the reverse mapping has a real
     * timestamp to carry back.
     */
    @Test
    void shouldConvertSignedVoucherToStoredVoucher() {
        // Given - first create a StoredVoucher and convert to SignedVoucher
        StoredVoucher original = new StoredVoucher(
                "voucher-456",
                "issuer-pubkey-hex",
                "sat",
                2000L,
                0,
                1234567890L,
                "Test voucher 2",
                BackingStrategy.MINIMAL,
                1.0,
                Collections.emptyMap(),
                "b".repeat(128),
                "issuer-pubkey-hex",
                Instant.now(),
                "issued",
                null, null,
                null, null, null
        );

        // The signed voucher is produced by the converter itself, so this test depends on the
        // forward mapping working.
        SignedVoucher signed = VoucherConverter.toSignedVoucher(original);

        // When - convert back
        Instant issuedAt = Instant.now();
        // The original record said "issued"; passing "redeemed" shows the stored status comes from
        // this argument and not from anything inside the signed voucher.
        StoredVoucher stored = VoucherConverter.toStoredVoucher(signed, "redeemed", issuedAt);

        // Then
        assertThat(stored.voucherId()).isEqualTo("voucher-456");
        assertThat(stored.issuerId()).isEqualTo("issuer-pubkey-hex");
        assertThat(stored.unit()).isEqualTo("sat");
        assertThat(stored.faceValue()).isEqualTo(2000L);
        assertThat(stored.faceDecimals()).isEqualTo(0);
        // The numeric expiry must pass through both conversions unchanged.
        assertThat(stored.expiresAt()).isEqualTo(1234567890L);
        assertThat(stored.memo()).isEqualTo("Test voucher 2");
        assertThat(stored.backingStrategy()).isEqualTo(BackingStrategy.MINIMAL);
        assertThat(stored.issuanceRatio()).isEqualTo(1.0);
        // The 64 signature bytes must be encoded back to 128 hex characters, the same length as
        // the input string.
        assertThat(stored.issuerSignature()).hasSize(128); // 64 bytes = 128 hex chars
        assertThat(stored.issuerPublicKey()).isEqualTo("issuer-pubkey-hex");
        assertThat(stored.status()).isEqualTo("redeemed");
        // issuedAt was captured before the call, so equality shows the passed value was stored
        // rather than a clock reading taken during conversion.
        assertThat(stored.issuedAt()).isEqualTo(issuedAt);
    }

    /**
     * Uses PROPORTIONAL backing, a ratio of 0.5 and non-empty metadata, so the round trip is
     * checked on values that differ from the other tests.
     */
    @Test
    void shouldPreserveDataThroughRoundTripConversion() {
        // Given
        Instant originalIssuedAt = Instant.now();
        // A single non-empty entry gives the metadata comparison below something to lose; with an
        // empty map, a dropped map could still compare equal.
        Map<String, Object> metadata = Map.of("key", "value");

        StoredVoucher original = new StoredVoucher(
                "voucher-789",
                "issuer-xyz",
                "sat",
                5000L,
                0,
                9999999999L,
                "Round trip test",
                BackingStrategy.PROPORTIONAL,
                0.5,
                metadata,
                "c".repeat(128),
                "issuer-xyz",
                originalIssuedAt,
                "issued",
                null, null, null, null, null
        );

        // When - round trip
        SignedVoucher signed = VoucherConverter.toSignedVoucher(original);
        // Passing back the original status and issue time leaves only the converter's own mapping
        // to explain any mismatch.
        StoredVoucher restored = VoucherConverter.toStoredVoucher(signed, "issued", originalIssuedAt);

        // Then - verify fields match
        assertThat(restored.voucherId()).isEqualTo(original.voucherId());
        assertThat(restored.issuerId()).isEqualTo(original.issuerId());
        assertThat(restored.unit()).isEqualTo(original.unit());
        assertThat(restored.faceValue()).isEqualTo(original.faceValue());
        assertThat(restored.faceDecimals()).isEqualTo(original.faceDecimals());
        assertThat(restored.expiresAt()).isEqualTo(original.expiresAt());
        assertThat(restored.memo()).isEqualTo(original.memo());
        assertThat(restored.backingStrategy()).isEqualTo(original.backingStrategy());
        assertThat(restored.issuanceRatio()).isEqualTo(original.issuanceRatio());
        // Map equality compares entries, so the same keys and values must survive, not necessarily
        // the same map object.
        assertThat(restored.merchantMetadata()).isEqualTo(original.merchantMetadata());
        assertThat(restored.issuerPublicKey()).isEqualTo(original.issuerPublicKey());
    }

    @Test
    void shouldHandleNullExpiry() {
        // Given
        StoredVoucher stored = new StoredVoucher(
                "no-expiry",
                "issuer",
                "sat",
                100L,
                0,
                null,  // no expiry
                null,
                BackingStrategy.MINIMAL,
                1.0,
                Collections.emptyMap(),
                "d".repeat(128),
                "issuer",
                Instant.now(),
                "issued",
                null, null,
                null, null, null
        );

        // When
        SignedVoucher signed = VoucherConverter.toSignedVoucher(stored);

        // Then
        assertThat(signed.getSecret().getExpiresAt()).isNull();
    }

    /**
     * Both expiry and memo are null here, so the converter must accept more than one missing
     * optional field at once.
     */
    @Test
    void shouldHandleNullMemo() {
        // Given
        StoredVoucher stored = new StoredVoucher(
                "no-memo",
                "issuer",
                "sat",
                100L,
                0,
                null,
                null,  // no memo
                BackingStrategy.MINIMAL,
                1.0,
                Collections.emptyMap(),
                "e".repeat(128),
                "issuer",
                Instant.now(),
                "issued",
                null, null,
                null, null, null
        );

        // When
        SignedVoucher signed = VoucherConverter.toSignedVoucher(stored);

        // Then
        assertThat(signed.getSecret().getMemo()).isNull();
    }

    /**
     * Exercises the one-argument toStoredVoucher, which has no status or issue time from the
     * caller and must supply its own.
     */
    @Test
    void shouldUseDefaultStatusWhenNotSpecified() {
        // Given
        StoredVoucher original = new StoredVoucher(
                "default-test",
                "issuer",
                "sat",
                500L,
                0,
                null,
                "Test",
                BackingStrategy.MINIMAL,
                1.0,
                Collections.emptyMap(),
                "f".repeat(128),
                "issuer",
                Instant.now(),
                "issued",
                null, null,
                null, null, null
        );

        SignedVoucher signed = VoucherConverter.toSignedVoucher(original);

        // When - use default conversion (no status, no issuedAt)
        StoredVoucher stored = VoucherConverter.toStoredVoucher(signed);

        // Then - should use "issued" status and current time
        assertThat(stored.status()).isEqualTo("issued");
        // A default issue time must be filled in rather than left null.
        assertThat(stored.issuedAt()).isNotNull();
        // The default time is taken during the conversion, so it cannot lie after this later clock
        // reading; nothing bounds it from below.
        assertThat(stored.issuedAt()).isBeforeOrEqualTo(Instant.now());
    }

    /**
     * Uses a non-sat unit with two face decimals and FIXED backing, so fields that are constant in
     * the other tests take different values.
     */
    @Test
    void shouldPreserveFixedBackingStrategy() {
        // Given - voucher with FIXED backing strategy
        StoredVoucher stored = new StoredVoucher(
                "fixed-voucher",
                "issuer",
                "EUR",
                10000L,  // 100.00 in fiat with 2 decimals
                2,
                null,
                "Concert ticket",
                BackingStrategy.FIXED,
                10000.0,  // fixed backing
                Map.of("event", "Concert", "seat", "A1"),
                "a".repeat(128),
                "issuer",
                Instant.now(),
                "issued",
                null, null,
                null, null, null
        );

        // When
        SignedVoucher signed = VoucherConverter.toSignedVoucher(stored);

        // Then
        assertThat(signed.getSecret().getBackingStrategy()).isEqualTo(BackingStrategy.FIXED);
        // The decimals are kept apart from the face value: 10000 with 2 decimals must stay as
        // 10000 and 2, not be rescaled by the converter.
        assertThat(signed.getSecret().getFaceDecimals()).isEqualTo(2);
        // A ratio far above 1.0 must be copied as given, not clamped or normalised.
        assertThat(signed.getSecret().getIssuanceRatio()).isEqualTo(10000.0);
        // Only one of the two metadata entries is checked; containsEntry allows the other to be
        // present.
        assertThat(signed.getSecret().getMerchantMetadata()).containsEntry("event", "Concert");
    }
}
