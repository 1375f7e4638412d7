package xyz.lanlevio.wallet.core;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import xyz.lanlevio.cashu.voucher.domain.BackingStrategy;
import xyz.lanlevio.wallet.core.exception.WalletOperationException;
import xyz.lanlevio.wallet.core.state.StoredVoucher;
import xyz.lanlevio.wallet.core.validation.CashuUnit;

/**
 * Service interface for managing Cashu vouchers in the wallet.
 *
 * <p>Supported operations:</p>
 * <ul>
 *   <li>Issue vouchers</li>
 *   <li>List and look up stored vouchers</li>
 *   <li>Back up vouchers to Nostr and restore them</li>
 *   <li>Refresh voucher status</li>
 *   <li>Import vouchers</li>
 *   <li>Redeem, revoke and verify vouchers</li>
 * </ul>
 *
 * <p>Vouchers are held as {@link xyz.lanlevio.wallet.core.state.StoredVoucher}.</p>
 */
public interface VoucherService extends BalanceService {

    /**
     * Issues a voucher and optionally backs up to Nostr.
     *
     * <p>Implementations should also back up the issued voucher to Nostr DM relays
     * for recovery purposes.</p>
     *
     * @param request the voucher issuance request
     * @return the issued voucher result including token and backup status
     * @throws WalletOperationException if issuance fails
     */
    IssueVoucherResult issueAndBackup(IssueVoucherRequest request) throws WalletOperationException;

    /**
     * Lists all vouchers in the wallet.
     *
     * @return list of stored vouchers
     */
    List<StoredVoucher> listVouchers();

    /**
     * Retrieves a specific voucher by its ID.
     *
     * @param voucherId the voucher ID (UUID string)
     * @return the voucher, or empty if not found
     */
    Optional<StoredVoucher> getVoucher(String voucherId);

    /**
     * Backs up all vouchers to Nostr DM relays.
     *
     * <p>Encrypts vouchers using NIP-44 to the owner's public key and publishes
     * to configured Nostr relays for recovery.</p>
     *
     * @throws WalletOperationException if backup fails
     */
    void backupToNostr() throws WalletOperationException;

    /**
     * Restores vouchers from Nostr DM relays.
     *
     * <p>Queries Nostr relays for backups, decrypts them with NIP-44,
     * and imports vouchers that don't already exist locally.</p>
     *
     * @return the number of vouchers restored
     * @throws WalletOperationException if restore fails
     */
    int restoreFromNostr() throws WalletOperationException;

    /**
     * Refreshes the status of a voucher from the issuer.
     *
     * @param voucherId the voucher ID to refresh
     * @return the updated voucher, or empty if voucher not found
     * @throws WalletOperationException if status refresh fails
     */
    Optional<StoredVoucher> refreshStatus(String voucherId) throws WalletOperationException;

    /**
     * Imports a voucher into the wallet (adds it to storage).
     * Skips silently if the voucher's secret already exists (idempotent).
     *
     * @param voucher the voucher to import
     * @throws WalletOperationException if import fails
     */
    void importVoucher(StoredVoucher voucher) throws WalletOperationException;

    /**
     * Imports a voucher into the wallet with option to overwrite existing.
     *
     * @param voucher the voucher to import
     * @param overwrite if true, replaces existing voucher with same secret; if false, silently skips
     * @throws WalletOperationException if import fails
     */
    void importVoucher(StoredVoucher voucher, boolean overwrite) throws WalletOperationException;

    /**
     * Redeems a voucher with the merchant.
     *
     * <p>Updates the voucher status to REDEEMED and publishes a redemption event
     * to the ledger for audit purposes.</p>
     *
     * @param request the redemption request
     * @return the redemption result including status
     * @throws WalletOperationException if redemption fails
     */
    RedeemVoucherResult redeemVoucher(RedeemVoucherRequest request) throws WalletOperationException;

    /**
     * Revokes a voucher.
     *
     * <p>Marks the voucher as revoked both locally and optionally publishes
     * a revocation event to the public ledger.</p>
     *
     * @param request the revocation request
     * @return the revocation result including status
     * @throws WalletOperationException if revocation fails
     */
    RevokeVoucherResult revokeVoucher(RevokeVoucherRequest request) throws WalletOperationException;

    /**
     * Verifies a voucher against ledger and issuer.
     *
     * <p>Performs comprehensive verification including:</p>
     * <ul>
     *   <li>Signature validation with issuer's public key</li>
     *   <li>Expiry check</li>
     *   <li>Revocation status from public ledger</li>
     *   <li>Redemption status from public ledger</li>
     *   <li>Timeline consistency validation</li>
     * </ul>
     *
     * @param request the verification request
     * @return the verification result including all checks
     * @throws WalletOperationException if verification fails
     */
    VerifyVoucherResult verifyVoucher(VerifyVoucherRequest request) throws WalletOperationException;

    /**
     * Request object for voucher issuance.
     *
     * <p>Supports two modes:</p>
     * <ul>
     *   <li><b>Anonymous denominations</b>: Use {@code amount}, {@code unit}, etc.
     *       with {@link BackingStrategy} to control how much BTC backing is reserved.</li>
     *   <li><b>Merchant-denominated</b>: Use {@code denominationCents}, {@code faceDecimals},
     *       and {@code backingStrategy} for merchant-specific fractional denominations.
     *       Valid backed amounts are quantized to face value steps.</li>
     * </ul>
     *
     * <h3>Example: Anonymous denominations (500 sat voucher)</h3>
     * <pre>{@code
     * var request = new IssueVoucherRequest(500, "sat", "http://mint", 90,
     *     "Anonymous voucher", BackingStrategy.MINIMAL);
     * }</pre>
     *
     * <h3>Example: Merchant denominated (€5.00 splits to 100 × €0.05)</h3>
     * <pre>{@code
     * var request = new IssueVoucherRequest(500, "eur", "http://mint", 90,
     *     "Merchant voucher", BackingStrategy.MINIMAL,
     *     5, 2);  // denomination 0.05, 2 decimal places
     * // Backing sats: 500 / 5 = 100
     * }</pre>
     */
    record IssueVoucherRequest(
            @Positive long amount,
            @CashuUnit @NotBlank String unit,
            @NotBlank String mintUrl,
            Integer expiresInDays,
            String memo,
            BackingStrategy backingStrategy,
            Integer denominationCents,
            Integer faceDecimals
    ) {
        /**
         * The Jakarta annotations only take effect under a validator, so these checks enforce the
         * same rules on direct construction.
         */
        public IssueVoucherRequest {
            Objects.requireNonNull(unit, "unit");
            Objects.requireNonNull(mintUrl, "mintUrl");
            if (amount <= 0) {
                throw new IllegalArgumentException("amount must be positive");
            }
            // A null expiresInDays is allowed; only zero or negative values are rejected.
            if (expiresInDays != null && expiresInDays <= 0) {
                throw new IllegalArgumentException("expiresInDays must be positive");
            }
            // Zero is rejected here, which also keeps calculateBackingSats from dividing by zero.
            if (denominationCents != null && denominationCents <= 0) {
                throw new IllegalArgumentException("denominationCents must be positive");
            }
        }

        /**
         * Constructor without merchant denomination settings.
         */
        public IssueVoucherRequest(long amount, String unit, String mintUrl,
                                   Integer expiresInDays, String memo,
                                   BackingStrategy backingStrategy) {
            // Leaves the merchant denomination fields null, so hasMerchantDenominationConfig is
            // false.
            this(amount, unit, mintUrl, expiresInDays, memo, backingStrategy, null, null);
        }

        /**
         * Constructor without merchant denomination settings.
         * Uses BackingStrategy.MINIMAL as default.
         */
        public IssueVoucherRequest(long amount, String unit, String mintUrl,
                                   Integer expiresInDays, String memo) {
            // Defaults the backing strategy to MINIMAL.
            this(amount, unit, mintUrl, expiresInDays, memo, BackingStrategy.MINIMAL, null, null);
        }

        /**
         * Returns whether merchant denomination configuration is present.
         */
        public boolean hasMerchantDenominationConfig() {
            // Given the constructor check, this is true exactly when denominationCents is
            // non-null.
            return denominationCents != null && denominationCents > 0;
        }

        /**
         * Calculates the required backing amount in sats for merchant-denominated vouchers.
         *
         * @return the backing amount in sats, or 0 if not using merchant denominations
         * @throws IllegalArgumentException if amount is not divisible by denomination
         */
        public long calculateBackingSats() {
            // Zero means no merchant denomination is configured, not a zero-sat backing.
            if (!hasMerchantDenominationConfig()) {
                return 0L;
            }
            // Amount must be a whole multiple of the denomination: 500 with 5 gives 100, while 502
            // with 5 throws.
            if (amount % denominationCents != 0) {
                throw new IllegalArgumentException(
                        "Amount " + amount + " not divisible by denomination " + denominationCents +
                        ". Valid increments: " + denominationCents);
            }
            // Whole-number division; e.g. amount 500 and denomination 5 give 100 backing sats.
            return amount / denominationCents;
        }

        /**
         * Returns the issuance ratio (face value per backing sat) for display purposes.
         *
         * @return the ratio, or 1.0 if not using merchant denominations
         */
        public double getIssuanceRatio() {
            // Returns the denomination itself as the ratio, e.g. 5.0 for a denomination of 5.
            return denominationCents != null ? (double) denominationCents : 1.0;
        }

        /**
         * Returns the effective face decimal places.
         * Defaults to 0 for sat units, 2 for fiat units.
         */
        public int getEffectiveFaceDecimals() {
            if (faceDecimals != null) {
                return faceDecimals;
            }
            // Unit is compared without case, so "SAT" and "Sats" also give 0 decimals; any other
            // unit gives 2.
            return (!"sat".equalsIgnoreCase(unit) && !"sats".equalsIgnoreCase(unit)) ? 2 : 0;
        }
    }

    /**
     * Result of voucher issuance with backup status.
     */
    record IssueVoucherResult(
            @NotNull StoredVoucher voucher,
            @NotBlank String token,
            boolean backedUp,
            String message
    ) {
        public IssueVoucherResult {
            Objects.requireNonNull(voucher, "voucher");
            Objects.requireNonNull(token, "token");
        }
    }

    /**
     * Request object for voucher redemption.
     */
    record RedeemVoucherRequest(
            @NotBlank String voucherId,
            boolean verifyLedger
    ) {
        public RedeemVoucherRequest {
            Objects.requireNonNull(voucherId, "voucherId");
        }

        public RedeemVoucherRequest(String voucherId) {
            // Ledger verification defaults to on.
            this(voucherId, true);
        }
    }

    /**
     * Result of voucher redemption operation.
     */
    record RedeemVoucherResult(
            @NotBlank String voucherId,
            @NotBlank String status,
            @NotBlank String message,
            boolean ledgerVerified,
            boolean ledgerUpdated
    ) {
        public RedeemVoucherResult {
            Objects.requireNonNull(voucherId, "voucherId");
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(message, "message");
        }
    }

    /**
     * Request object for voucher revocation.
     */
    record RevokeVoucherRequest(
            @NotBlank String voucherId,
            @NotBlank String reason,
            boolean publishToLedger
    ) {
        public RevokeVoucherRequest {
            Objects.requireNonNull(voucherId, "voucherId");
            Objects.requireNonNull(reason, "reason");
        }

        public RevokeVoucherRequest(String voucherId, String reason) {
            // Publishing the revocation to the ledger defaults to on.
            this(voucherId, reason, true);
        }
    }

    /**
     * Result of voucher revocation operation.
     */
    record RevokeVoucherResult(
            @NotBlank String voucherId,
            @NotBlank String previousStatus,
            @NotBlank String message,
            boolean ledgerPublished
    ) {
        public RevokeVoucherResult {
            Objects.requireNonNull(voucherId, "voucherId");
            Objects.requireNonNull(previousStatus, "previousStatus");
            Objects.requireNonNull(message, "message");
        }
    }

    /**
     * Request object for voucher verification.
     *
     * <p>The Cashu token is retrieved from wallet storage using the voucher ID.
     * Verification uses the token's embedded public key for signature validation.</p>
     */
    record VerifyVoucherRequest(
            @NotBlank String voucherId
    ) {
        public VerifyVoucherRequest {
            Objects.requireNonNull(voucherId, "voucherId");
        }
    }

    /**
     * Result of voucher verification.
     */
    record VerifyVoucherResult(
            @NotBlank String voucherId,
            boolean signatureValid,
            boolean expired,
            @NotBlank String status,
            @NotBlank String message
    ) {
        public VerifyVoucherResult {
            Objects.requireNonNull(voucherId, "voucherId");
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(message, "message");
        }

        public boolean isValid() {
            // Status must be exactly lowercase "issued"; any other value, including other cases,
            // makes the voucher invalid even with a good signature.
            return signatureValid && !expired && "issued".equals(status);
        }
    }
}
