/*
 * A fixed set of payment method constants, whose ordinals follow declaration order.
 */
package xyz.lanlevio.cashu.common;

public enum PaymentMethod {
    BOLT11,
    BOLT12,
    ON_CHAIN,
    CASH,
    CREDIT_CARD,
    MOBILE_MONEY,
    PAYMENT_API,
    MOCK
}
