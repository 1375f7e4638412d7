package xyz.lanlevio.wallet.core.nostr.voucher;

import java.time.Instant;

import lombok.NonNull;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;
import xyz.lanlevio.cashu.voucher.domain.VoucherSecret;
import xyz.lanlevio.wallet.core.state.StoredVoucher;

/**
 * Converter for bidirectional transformation between wallet StoredVoucher
 * and library SignedVoucher models.
 *
 * <p>This converter enables the wallet to work with both its internal
 * persistence model (StoredVoucher) and the library's ledger model
 * (SignedVoucher) without duplicating code.</p>
 */
public final class VoucherConverter {

    /**
     * Throwing here also blocks creation through reflection, so the class stays a holder of static
     * methods only.
     */
    private VoucherConverter() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Converts a wallet StoredVoucher to a library SignedVoucher.
     *
     * <p>This creates a signed voucher bundle suitable for publishing to the
     * Nostr ledger.</p>
     *
     * @param stored the stored voucher from wallet database
     * @return signed voucher bundle
     * @throws NullPointerException if stored is null
     * @throws IllegalArgumentException if conversion fails, e.g. the signature hex is invalid
     */
    public static SignedVoucher toSignedVoucher(@NonNull StoredVoucher stored) {
        // Every failure inside the block, including a malformed signature hex or a rejection from
        // VoucherSecret.create, comes out as IllegalArgumentException with the cause kept.
        try {
            // Reconstruct VoucherSecret
            VoucherSecret secret = VoucherSecret.create(
                    stored.voucherId(),
                    stored.issuerId(),
                    stored.unit(),
                    stored.faceValue(),
                    stored.expiresAt(),
                    stored.memo(),
                    stored.backingStrategy(),
                    stored.issuanceRatio(),
                    stored.faceDecimals(),
                    stored.merchantMetadata()
            );

            // Decode signature from hex
            byte[] signatureBytes = Hex.decode(stored.issuerSignature());

            // Create SignedVoucher
            return new SignedVoucher(secret, signatureBytes, stored.issuerPublicKey());

        } catch (Exception e) {
            // The message of the cause is appended so the log line alone shows which field failed,
            // and the cause stays attached for the stack trace.
            throw new IllegalArgumentException(
                    "Failed to convert StoredVoucher to SignedVoucher: " + e.getMessage(), e);
        }
    }

    /**
     * Converts a library SignedVoucher to a wallet StoredVoucher.
     *
     * <p>Used when importing vouchers from the Nostr ledger into wallet storage.
     * Redemption-related fields are left empty.</p>
     *
     * @param signed the signed voucher from ledger
     * @param status initial status (from ledger query)
     * @param issuedAt timestamp when voucher was issued
     * @return stored voucher for wallet persistence
     * @throws NullPointerException if signed, status, or issuedAt is null
     * @throws IllegalArgumentException if conversion fails
     */
    public static StoredVoucher toStoredVoucher(@NonNull SignedVoucher signed,
                                                 @NonNull String status,
                                                 @NonNull Instant issuedAt) {
        try {
            VoucherSecret secret = signed.getSecret();
            // Hex.toHexString reverses the Hex.decode in toSignedVoucher, so a voucher that goes
            // through both conversions keeps the same signature text.
            String signatureHex = Hex.toHexString(signed.getIssuerSignature());

            // The backing strategy is carried as a String in both models and is copied without
            // parsing.
            String strategyStr = secret.getBackingStrategy();

            // The last five nulls are the redemption-related fields, which stay empty for a
            // voucher imported from the ledger; the order of arguments must match the
            // StoredVoucher component order.
            return new StoredVoucher(
                    secret.getVoucherId(),
                    secret.getIssuerId(),
                    secret.getUnit(),
                    secret.getFaceValue(),
                    secret.getFaceDecimals(),
                    secret.getExpiresAt(),
                    secret.getMemo(),
                    strategyStr,
                    secret.getIssuanceRatio(),
                    secret.getMerchantMetadata(),
                    signatureHex,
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
            // This mirrors toSignedVoucher, so callers of either direction handle a single
            // exception type.
            throw new IllegalArgumentException(
                    "Failed to convert SignedVoucher to StoredVoucher: " + e.getMessage(), e);
        }
    }

    /**
     * Converts a library SignedVoucher to a wallet StoredVoucher with default values.
     *
     * <p>Uses "issued" status and current timestamp.</p>
     *
     * @param signed the signed voucher from ledger
     * @return stored voucher for wallet persistence
     * @throws NullPointerException if signed is null
     */
    public static StoredVoucher toStoredVoucher(@NonNull SignedVoucher signed) {
        // Each call takes a fresh timestamp, so converting the same voucher twice gives different
        // issuedAt values.
        return toStoredVoucher(signed, "issued", Instant.now());
    }
}
