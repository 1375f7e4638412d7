package xyz.lanlevio.cashu.voucher.domain;

import lombok.Value;

import xyz.lanlevio.cashu.common.VoucherSecret;

/**
 * A voucher secret together with its issuer's signature.
 *
 * <p>The signature is a 64-byte BIP-340 Schnorr signature made by
 * {@link VoucherSignatureService}; the issuer public key is the 32-byte x-only
 * secp256k1 key as hex.
 */
@Value
public class SignedVoucher {

    /** The signed voucher fields. */
    VoucherSecret secret;

    /** Raw signature bytes. */
    byte[] issuerSignature;

    /** Issuer public key as hex. */
    String issuerPublicKey;
}
