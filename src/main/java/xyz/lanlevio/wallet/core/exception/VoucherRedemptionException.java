package xyz.lanlevio.wallet.core.exception;

/**
 * Thrown when a stored voucher cannot be redeemed: it is unknown, revoked or expired.
 * <p>
 * None of these outcomes changes on retry, so every instance is non-retryable.
 */
public final class VoucherRedemptionException extends WalletOperationException {

    /**
     * Unknown, revoked and expired vouchers all share this code. They differ only in message,
     * suggestion and the stored id.
     */
    public static final String ERROR_CODE = "VOUCHER_REDEMPTION_FAILED";

    /**
     * The id is kept apart from the message so callers can read it without parsing text.
     */
    private final String voucherId;

    /**
     * There is no cause here. These outcomes come from the voucher's state, not from an underlying
     * exception.
     */
    private VoucherRedemptionException(String voucherId, String userMessage, String suggestion) {
        super(ERROR_CODE, false, userMessage, suggestion);
        this.voucherId = voucherId;
    }

    /**
     * Factory method for a voucher id that is not in the wallet.
     *
     * @param voucherId the requested voucher id
     * @return a new VoucherRedemptionException
     */
    public static VoucherRedemptionException notFound(String voucherId) {
        return new VoucherRedemptionException(
            voucherId,
            "Voucher not found: " + voucherId,
            "Check the voucher id, or import the voucher before redeeming it."
        );
    }

    /**
     * Factory method for a voucher that its issuer revoked.
     *
     * @param voucherId the voucher id
     * @return a new VoucherRedemptionException
     */
    public static VoucherRedemptionException revoked(String voucherId) {
        return new VoucherRedemptionException(
            voucherId,
            "Voucher has been revoked: " + voucherId,
            "A revoked voucher cannot be redeemed; contact the issuer."
        );
    }

    /**
     * Factory method for a voucher past its expiry.
     *
     * @param voucherId the voucher id
     * @return a new VoucherRedemptionException
     */
    public static VoucherRedemptionException expired(String voucherId) {
        return new VoucherRedemptionException(
            voucherId,
            "Voucher has expired: " + voucherId,
            "An expired voucher cannot be redeemed; contact the issuer."
        );
    }

    /**
     * @return the id of the voucher that could not be redeemed
     */
    public String getVoucherId() {
        // This is the id exactly as passed to the factory method. It may be null if the caller
        // passed null.
        return voucherId;
    }
}
