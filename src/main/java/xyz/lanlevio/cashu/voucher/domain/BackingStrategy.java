package xyz.lanlevio.cashu.voucher.domain;

/**
 * How much ecash backs a voucher of a given face value.
 *
 * <p>The backing amounts themselves are chosen by the issuing wallet.
 */
public enum BackingStrategy {

    /** A fixed backing amount, whatever the face value. */
    FIXED,

    /** A small backing amount, whatever the face value. */
    MINIMAL,

    /** A backing amount proportional to the face value. */
    PROPORTIONAL
}
