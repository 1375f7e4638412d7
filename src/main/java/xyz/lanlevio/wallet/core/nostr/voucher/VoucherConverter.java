package xyz.lanlevio.wallet.core.nostr.voucher;

import java.time.Instant;
import java.util.Collections;
import java.util.UUID;

import lombok.NonNull;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.VoucherSecret;
import xyz.lanlevio.cashu.voucher.domain.BackingStrategy;
import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;
import xyz.lanlevio.wallet.core.state.StoredVoucher;

/**
 * Converter utility for transforming between wallet's {@link StoredVoucher} DTO
 * and voucher module's {@link SignedVoucher} domain model.
 *
 * <p>This converter bridges the gap between:
 * <ul>
 *   <li><b>Wallet Layer:</b> StoredVoucher (persistence-friendly DTO)</li>
 *   <li><b>Voucher Module:</b> SignedVoucher (cryptographic domain model)</li>
 * </ul>
 *
 * <p><b>Key Mappings:</b>
 * <ul>
 *   <li>StoredVoucher.voucherId (String) ↔ VoucherSecret.voucherId (UUID)</li>
 *   <li>StoredVoucher.issuerSignature (hex String) ↔ SignedVoucher.issuerSignature (byte[])</li>
 *   <li>BackingStrategy enum ↔ String</li>
 * </ul>
 *
 * <p>Only the issuer signature is converted; the metadata map defaults to empty.
 *
 * @see StoredVoucher
 * @see SignedVoucher
 */
public final class VoucherConverter {

    /**
     * Throwing here also blocks reflective instantiation, which the private modifier alone would
     * not stop.
     */
    private VoucherConverter() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Converts a wallet {@link StoredVoucher} to voucher module {@link SignedVoucher}.
     *
     * <p><b>Conversion process:</b>
     * <ol>
     *   <li>Parse String voucherId to UUID</li>
     *   <li>Create VoucherSecret from all fields</li>
     *   <li>Decode hex signature to byte[]</li>
     *   <li>Construct SignedVoucher</li>
     * </ol>
     *
     * @param stored wallet's stored voucher DTO (non-null)
     * @return voucher module's signed voucher domain object
     * @throws NullPointerException if stored is null
     * @throws IllegalArgumentException if conversion fails (invalid UUID, invalid hex signature)
     */
    public static SignedVoucher toSignedVoucher(@NonNull StoredVoucher stored) {
        // Any failure in the block is rethrown as IllegalArgumentException, so callers never see
        // the raw type: a malformed UUID, a bad hex string, a null backingStrategy hitting name(),
        // or a builder rejecting a field.
        try {
            // Build VoucherSecret from stored fields
            VoucherSecret secret = VoucherSecret.builder()
                    .voucherId(UUID.fromString(stored.voucherId()))
                    .issuerId(stored.issuerId())
                    .unit(stored.unit())
                    .faceValue(stored.faceValue())
                    .expiresAt(stored.expiresAt())
                    .memo(stored.memo())
                    .backingStrategy(stored.backingStrategy().name())
                    .issuanceRatio(stored.issuanceRatio())
                    .faceDecimals(stored.faceDecimals())
                    .build();

            // Decode hex signature to bytes
            byte[] signatureBytes = Hex.decode(stored.issuerSignature());

            // Construct SignedVoucher
            return new SignedVoucher(
                    secret,
                    signatureBytes,
                    stored.issuerPublicKey()
            );

        } catch (Exception e) {
            // The cause is kept so the original exception and its stack remain available; only the
            // message is flattened into the new one.
            throw new IllegalArgumentException(
                    "Failed to convert StoredVoucher to SignedVoucher: " + e.getMessage(), e);
        }
    }

    /**
     * Converts a voucher module {@link SignedVoucher} to wallet {@link StoredVoucher}.
     *
     * <p><b>Conversion process:</b>
     * <ol>
     *   <li>Extract VoucherSecret fields</li>
     *   <li>Encode signature bytes to hex String</li>
     *   <li>Convert BackingStrategy String to enum</li>
     *   <li>Build StoredVoucher with all fields</li>
     * </ol>
     *
     * <p><b>Metadata:</b> Defaults to empty map; the trailing optional fields are left null.
     *
     * @param signed voucher module's signed voucher domain object (non-null)
     * @param status voucher status, e.g. "issued" (non-null)
     * @param issuedAt issuance timestamp (non-null)
     * @return wallet's stored voucher DTO
     * @throws NullPointerException if any parameter is null
     * @throws IllegalArgumentException if conversion fails
     */
    public static StoredVoucher toStoredVoucher(@NonNull SignedVoucher signed,
                                                 @NonNull String status,
                                                 @NonNull Instant issuedAt) {
        // Null arguments are rejected by Lombok before this block runs, so NullPointerException
        // from a null parameter is never wrapped; failures inside the block are.
        try {
            // The secret carries the fields that were signed, so the stored copy mirrors exactly
            // what the issuer signature covers.
            VoucherSecret secret = signed.getSecret();

            // Encode signature bytes to hex
            String issuerSignatureHex = Hex.toHexString(signed.getIssuerSignature());

            // Convert BackingStrategy String to enum
            BackingStrategy backingStrategy = BackingStrategy.valueOf(secret.getBackingStrategy());

            // Build StoredVoucher
            return new StoredVoucher(
                    secret.getVoucherId().toString(),           // UUID → String
                    secret.getIssuerId(),
                    secret.getUnit(),
                    secret.getFaceValue(),
                    secret.getFaceDecimals(),
                    secret.getExpiresAt(),
                    secret.getMemo(),
                    backingStrategy,
                    secret.getIssuanceRatio(),
                    Collections.emptyMap(),
                    issuerSignatureHex,                         // byte[] → hex String
                    signed.getIssuerPublicKey(),
                    issuedAt,
                    status,
                    null,
                    null,
                    null,
                    null,
                    null
            );

        } catch (Exception e) {
            // BackingStrategy.valueOf needs the exact constant name, so a strategy string in
            // another case or spelling ends up here as IllegalArgumentException.
            throw new IllegalArgumentException(
                    "Failed to convert SignedVoucher to StoredVoucher: " + e.getMessage(), e);
        }
    }

    /**
     * Converts a voucher module {@link SignedVoucher} to wallet {@link StoredVoucher}
     * using default status ("issued") and current timestamp.
     *
     * <p>This is a convenience method for the common case of newly issued vouchers.
     *
     * @param signed voucher module's signed voucher domain object (non-null)
     * @return wallet's stored voucher DTO with status="issued" and issuedAt=now
     * @throws NullPointerException if signed is null
     * @throws IllegalArgumentException if conversion fails
     */
    public static StoredVoucher toStoredVoucher(@NonNull SignedVoucher signed) {
        // Each call stamps issuedAt with the current clock, so converting the same voucher twice
        // gives two different issuance times.
        return toStoredVoucher(signed, "issued", Instant.now());
    }
}
