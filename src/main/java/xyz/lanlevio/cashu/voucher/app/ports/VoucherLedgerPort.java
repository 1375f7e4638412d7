package xyz.lanlevio.cashu.voucher.app.ports;

import java.util.Optional;

import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;
import xyz.lanlevio.cashu.voucher.domain.VoucherStatus;

/**
 * Public ledger of voucher statuses.
 *
 * <p>Each voucher has one current entry: the voucher itself and its latest status.
 */
public interface VoucherLedgerPort {

    /**
     * Records a voucher with the given status.
     *
     * @param voucher the signed voucher
     * @param status its status
     */
    void publish(SignedVoucher voucher, VoucherStatus status);

    /**
     * Returns the latest recorded status of a voucher.
     *
     * @param voucherId the voucher id
     * @return the status, or empty if the ledger has no entry for the voucher
     */
    Optional<VoucherStatus> queryStatus(String voucherId);

    /**
     * Records a new status for a voucher already on the ledger.
     *
     * @param voucherId the voucher id
     * @param newStatus the new status
     */
    void updateStatus(String voucherId, VoucherStatus newStatus);

    /**
     * @param voucherId the voucher id
     * @return whether the ledger has an entry for the voucher
     */
    boolean exists(String voucherId);

    /**
     * Returns the signed voucher recorded on the ledger.
     *
     * @param voucherId the voucher id
     * @return the voucher, or empty if the ledger has no entry for it
     */
    Optional<SignedVoucher> queryVoucher(String voucherId);
}
