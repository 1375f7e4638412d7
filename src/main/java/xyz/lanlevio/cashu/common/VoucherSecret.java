package xyz.lanlevio.cashu.common;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;

/**
 * The terms of a voucher as its issuer signs them: what it is worth, in which unit, until when,
 * and how it is backed by ecash.
 */
@Value
@Builder
public class VoucherSecret {
    UUID voucherId;
    String issuerId;
    String unit;
    long faceValue;
    /** Unix seconds; null for a voucher that does not expire. */
    Long expiresAt;
    String memo;
    /** Name of a {@code BackingStrategy} constant. */
    String backingStrategy;
    double issuanceRatio;
    int faceDecimals;
    String merchantMetadata;
    String nonce;
    /** Issuer signature as hex, when carried with the terms. */
    String issuerSignature;
    String issuerPublicKey;
}
