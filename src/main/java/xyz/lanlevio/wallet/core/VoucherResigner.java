package xyz.lanlevio.wallet.core;

/**
 * Functional interface for re-signing a voucher payload.
 */
@FunctionalInterface
public interface VoucherResigner {

    /**
     * Re-sign a voucher payload.
     *
     * @param payloadJson the voucher's payload JSON
     * @return the re-signed payload JSON
     */
    String resign(String payloadJson);
}
