package xyz.lanlevio.cashu.voucher.domain;

/**
 * Lifecycle status of a voucher as recorded on the voucher ledger.
 *
 * <p>The wallet stores the same statuses as lowercase strings ({@code "issued"}, ...).
 */
public enum VoucherStatus {

    /** Issued and not yet consumed. */
    ISSUED,

    /** Consumed by its holder. */
    REDEEMED,

    /** Withdrawn by its issuer. */
    REVOKED,

    /** Past its expiry time. */
    EXPIRED
}
