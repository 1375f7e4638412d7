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
 * Service interface for voucher operations.
 *
 * <p>Vouchers are signed bearer instruments backed by Cashu ecash.</p>
 */
public interface VoucherService extends BalanceService {

    /**
     * Request to issue a new voucher.
     *
     * @param amount          voucher face value in smallest units (required, must be positive)
     * @param unit            currency unit of the face value (required)
     * @param mintUrl         mint URL for backing funds (required)
     * @param expiresInDays   days until expiration (optional, must be positive if provided)
     * @param memo            optional description for the voucher
     * @param backingStrategy determines which proofs are selected for backing
     * @param denominationCents denomination (optional, for merchant vouchers).
     *                          Amount must be divisible by this denomination.
     * @param faceDecimals    number of decimal places for bearer token display.
     *                        When null, defaults are used: 0 for sat vouchers, 2 otherwise.
     * @throws NullPointerException     if unit or mintUrl is null
     * @throws IllegalArgumentException if amount is not positive, expiresInDays is provided
     *                                  and not positive, or denominationCents is provided and not positive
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
        public IssueVoucherRequest {
            Objects.requireNonNull(unit, "unit");
            Objects.requireNonNull(mintUrl, "mintUrl");
            // The bean-validation annotations only take effect where a validator runs, so these
            // checks enforce the same rules on every construction path, including direct calls.
            if (amount <= 0) {
                throw new IllegalArgumentException("amount must be positive");
            }
            // A null expiresInDays is allowed and means no expiry was requested; only a supplied
            // value of zero or less is rejected.
            if (expiresInDays != null && expiresInDays <= 0) {
                throw new IllegalArgumentException("expiresInDays must be positive");
            }
            // Rejecting zero here is what keeps calculateBackingSats from dividing by zero; null
            // means no merchant denomination.
            if (denominationCents != null && denominationCents <= 0) {
                throw new IllegalArgumentException("denominationCents must be positive");
            }
        }

        /**
         * Convenience constructor without denomination or face decimals.
         */
        public IssueVoucherRequest(long amount, String unit, String mintUrl,
                                   Integer expiresInDays, String memo, BackingStrategy backingStrategy) {
            // Both denominationCents and faceDecimals are left null, so the request uses the plain
            // (non-merchant) model and the unit-based decimal default.
            this(amount, unit, mintUrl, expiresInDays, memo, backingStrategy, null, null);
        }

        /**
         * Convenience constructor with default backing strategy.
         */
        public IssueVoucherRequest(long amount, String unit, String mintUrl,
                                   Integer expiresInDays, String memo) {
            // MINIMAL is passed explicitly, so a request built this way never carries a null
            // backingStrategy, unlike the full constructor.
            this(amount, unit, mintUrl, expiresInDays, memo, BackingStrategy.MINIMAL, null, null);
        }

        /**
         * Returns true if this request uses a merchant denomination model.
         *
         * @return true if denominationCents is set and positive
         */
        public boolean hasMerchantDenominationConfig() {
            // The canonical constructor already rejects non-positive values, so the positive check
            // only matters as a guard; in practice this is a null check.
            return denominationCents != null && denominationCents > 0;
        }

        /**
         * Calculates the backing sats required for this request.
         *
         * <p>Without a merchant denomination: returns 0</p>
         * <p>For merchant denomination: amount must be divisible, backing = amount / denomination</p>
         *
         * @return required backing amount in sats
         * @throws IllegalArgumentException if amount doesn't match denomination increments
         */
        public long calculateBackingSats() {
            // Without a denomination, no backing is computed here and zero is returned rather than
            // the face amount.
            if (!hasMerchantDenominationConfig()) {
                return 0L;
            }
            // The divisibility check runs on every call, so an indivisible amount surfaces only
            // when backing is computed, not at construction. For example, amount 1000 with
            // denomination 100 passes, while 1050 throws.
            if (amount % denominationCents != 0) {
                throw new IllegalArgumentException(
                        "Amount " + amount + " not divisible by denomination " + denominationCents +
                        ". Valid increments: " + denominationCents
                );
            }
            // Integer division is exact because of the check above. For example, amount 1000 with
            // denomination 100 gives 10.
            return amount / denominationCents;
        }

        /**
         * Returns the issuance ratio for metadata storage (the denomination, or 1.0 if unset).
         */
        public double getIssuanceRatio() {
            // The denomination is widened to double, so 100 becomes 100.0; without a denomination
            // the ratio is 1.0.
            return denominationCents != null ? denominationCents : 1.0;
        }

        /**
         * Returns the effective face value decimals for bearer token encoding.
         *
         * @return face decimals
         */
        public int getEffectiveFaceDecimals() {
            // An explicit value wins even if it is zero or negative; no range check is applied to
            // faceDecimals.
            if (faceDecimals != null) {
                return faceDecimals;
            }
            // Default based on unit
            if ("sat".equalsIgnoreCase(unit) || "sats".equalsIgnoreCase(unit)) {
                return 0;
            }
            return 2;
        }
    }

    /**
     * Result of issuing a voucher.
     *
     * @param voucher   the issued voucher (required)
     * @param token     the backing token (required)
     * @param backedUp  whether the voucher was backed up to Nostr
     * @param message   optional status message
     */
    record IssueVoucherResult(
            @NotNull StoredVoucher voucher,
            @NotBlank String token,
            boolean backedUp,
            String message
    ) {
        public IssueVoucherResult {
            // A blank token passes this check; only null is rejected, and @NotBlank is left to a
            // validator if one runs.
            Objects.requireNonNull(voucher, "voucher");
            Objects.requireNonNull(token, "token");
        }
    }

    /**
     * Issues a new voucher with ecash backing.
     *
     * @param request the issuance request
     * @return the issuance result with voucher, token, and backup status
     * @throws WalletOperationException if issuance fails
     */
    IssueVoucherResult issueAndBackup(IssueVoucherRequest request) throws WalletOperationException;

    /**
     * Lists all stored vouchers.
     *
     * @return list of stored vouchers
     */
    List<StoredVoucher> listVouchers();

    /**
     * Retrieves a voucher by its ID.
     *
     * @param voucherId the voucher ID to look up
     * @return the voucher if found, empty otherwise
     */
    Optional<StoredVoucher> getVoucher(String voucherId);

    /**
     * Backs up all vouchers to Nostr.
     *
     * @throws WalletOperationException if backup fails
     */
    void backupToNostr() throws WalletOperationException;

    /**
     * Restores vouchers from Nostr.
     *
     * @return number of vouchers restored
     * @throws WalletOperationException if restore fails
     */
    int restoreFromNostr() throws WalletOperationException;

    /**
     * Refreshes the status of a voucher.
     *
     * @param voucherId the voucher ID to refresh
     * @return the updated voucher, if found
     * @throws WalletOperationException if refresh fails
     */
    Optional<StoredVoucher> refreshStatus(String voucherId) throws WalletOperationException;

    /**
     * Imports a voucher from an external source.
     *
     * @param voucher the voucher to import
     * @throws WalletOperationException if import fails
     */
    void importVoucher(StoredVoucher voucher) throws WalletOperationException;

    /**
     * Imports a voucher from an external source and optionally publishes it to the ledger.
     *
     * @param voucher         the voucher to import
     * @param publishToLedger if true, publishes the voucher to the Nostr ledger
     * @throws WalletOperationException if import fails
     */
    void importVoucher(StoredVoucher voucher, boolean publishToLedger) throws WalletOperationException;

    // ========== Redemption Operations ==========

    /**
     * Request to redeem (consume) a voucher.
     *
     * @param voucherId      the voucher ID to redeem (required)
     * @param verifyLedger   whether to verify current ledger status before redeeming
     * @throws NullPointerException if voucherId is null
     */
    record RedeemVoucherRequest(
            @NotBlank String voucherId,
            boolean verifyLedger
    ) {
        public RedeemVoucherRequest {
            // As elsewhere, only null is rejected here; an empty or blank ID is left to bean
            // validation.
            Objects.requireNonNull(voucherId, "voucherId");
        }

        /**
         * Convenience constructor with verification enabled.
         */
        public RedeemVoucherRequest(String voucherId) {
            // Ledger verification defaults to on when the caller does not choose.
            this(voucherId, true);
        }
    }

    /**
     * Result of redeeming a voucher.
     *
     * @param voucherId      the redeemed voucher ID
     * @param status         the new status
     * @param message        human-readable result message
     * @param ledgerVerified whether ledger was verified before redemption
     * @param ledgerUpdated  whether ledger entry was updated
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
     * Redeems (consumes) a voucher.
     *
     * @param request the redemption request
     * @return the redemption result
     * @throws WalletOperationException if redemption fails
     */
    RedeemVoucherResult redeemVoucher(RedeemVoucherRequest request) throws WalletOperationException;

    // ========== Revocation Operations ==========

    /**
     * Request to revoke a voucher.
     *
     * @param voucherId    the voucher ID to revoke (required)
     * @param reason       human-readable reason for revocation (required)
     * @param publishToLedger whether to publish updated ledger entry
     * @throws NullPointerException if voucherId or reason is null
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

        /**
         * Convenience constructor with ledger publishing enabled.
         */
        public RevokeVoucherRequest(String voucherId, String reason) {
            // Publishing the revocation to the ledger defaults to on.
            this(voucherId, reason, true);
        }
    }

    /**
     * Result of revoking a voucher.
     *
     * @param voucherId      the revoked voucher ID
     * @param previousStatus the status before revocation
     * @param message        human-readable result message
     * @param ledgerPublished whether ledger entry was published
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
     * Revokes a voucher.
     *
     * @param request the revocation request
     * @return the revocation result
     * @throws WalletOperationException if revocation fails
     */
    RevokeVoucherResult revokeVoucher(RevokeVoucherRequest request) throws WalletOperationException;

    // ========== Verification Operations ==========

    /**
     * Request to verify a voucher.
     *
     * @param voucherId the voucher ID to verify (required)
     * @throws NullPointerException if voucherId is null
     */
    record VerifyVoucherRequest(
            @NotBlank String voucherId
    ) {
        public VerifyVoucherRequest {
            Objects.requireNonNull(voucherId, "voucherId");
        }
    }

    /**
     * Result of verifying a voucher.
     *
     * @param voucherId     the verified voucher ID
     * @param signatureValid whether the signature is valid
     * @param expired       whether the voucher has expired
     * @param status        current voucher status
     * @param message       human-readable verification result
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

        /**
         * Returns true if the signature is valid, the voucher is not expired and its status is "issued".
         */
        public boolean isValid() {
            // Status is compared exactly and case-sensitively against "issued", so any other
            // status, such as a redeemed or revoked one, or different casing, makes the voucher
            // invalid even with a good signature.
            return signatureValid && !expired && "issued".equals(status);
        }
    }

    /**
     * Verifies a voucher's signature and status.
     *
     * @param request the verification request
     * @return the verification result
     * @throws WalletOperationException if verification fails
     */
    VerifyVoucherResult verifyVoucher(VerifyVoucherRequest request) throws WalletOperationException;

    // ========== Split Operations ==========

    /**
     * Request to split a voucher into multiple child vouchers.
     *
     * @param sourceVoucherId the voucher ID to split (required)
     * @param splitAmounts    list of child amounts in smallest units (required, at least 2 items)
     * @param memos           optional memos for child vouchers
     * @throws NullPointerException     if sourceVoucherId or splitAmounts is null
     * @throws IllegalArgumentException if splitAmounts has fewer than 2 items or contains null or non-positive values
     */
    record SplitVoucherRequest(
            @NotBlank String sourceVoucherId,
            @NotNull List<Long> splitAmounts,
            List<String> memos
    ) {
        public SplitVoucherRequest {
            Objects.requireNonNull(sourceVoucherId, "sourceVoucherId");
            Objects.requireNonNull(splitAmounts, "splitAmounts");
            // An empty list already fails the size check below; this separate check only gives a
            // clearer message.
            if (splitAmounts.isEmpty()) {
                throw new IllegalArgumentException("splitAmounts must not be empty");
            }
            if (splitAmounts.size() < 2) {
                throw new IllegalArgumentException("splitAmounts must have at least 2 amounts");
            }
            // Null elements are checked before unboxing so that they raise
            // IllegalArgumentException rather than NullPointerException. The list itself is stored
            // as passed, not copied, so later changes by the caller are not re-validated.
            for (Long amount : splitAmounts) {
                if (amount == null || amount <= 0) {
                    throw new IllegalArgumentException("all split amounts must be positive");
                }
            }
        }

        /**
         * Convenience constructor without memos.
         */
        public SplitVoucherRequest(String sourceVoucherId, List<Long> splitAmounts) {
            // Memos stay null rather than becoming an empty list, so consumers must handle null.
            this(sourceVoucherId, splitAmounts, null);
        }

        /**
         * Returns the total amount across all split targets.
         *
         * @return sum of all split amounts
         */
        public long totalAmount() {
            // The sum is not checked for overflow; very large amounts could wrap around to a
            // negative total.
            return splitAmounts.stream().mapToLong(Long::longValue).sum();
        }
    }

    /**
     * Result of splitting a voucher.
     *
     * @param sourceVoucherId the parent voucher ID
     * @param childVouchers   list of created child vouchers (must not be empty)
     * @param sourceConsumed  whether the source voucher was consumed
     * @param message         human-readable result message
     */
    record SplitVoucherResult(
            @NotBlank String sourceVoucherId,
            @NotNull List<StoredVoucher> childVouchers,
            boolean sourceConsumed,
            String message
    ) {
        public SplitVoucherResult {
            Objects.requireNonNull(sourceVoucherId, "sourceVoucherId");
            Objects.requireNonNull(childVouchers, "childVouchers");
            // A split that produced no children cannot be represented as a result.
            if (childVouchers.isEmpty()) {
                throw new IllegalArgumentException("childVouchers must not be empty");
            }
        }
    }

    /**
     * Splits a voucher into multiple child vouchers.
     *
     * @param request the split request specifying source and target amounts
     * @return the split result with created child vouchers
     * @throws WalletOperationException if the split fails
     */
    SplitVoucherResult splitVoucher(SplitVoucherRequest request) throws WalletOperationException;
}
