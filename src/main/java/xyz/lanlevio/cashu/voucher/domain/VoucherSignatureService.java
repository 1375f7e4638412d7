package xyz.lanlevio.cashu.voucher.domain;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import xyz.lanlevio.cashu.common.VoucherSecret;
import xyz.lanlevio.cashu.crypto.Schnorr;
import xyz.lanlevio.cashu.crypto.util.Utils;

/**
 * Signs and verifies vouchers with the issuer's secp256k1 identity key.
 *
 * <p>Scheme: BIP-340 Schnorr. The issuer public key is the 32-byte x-only key (the wallet's
 * Nostr identity key) and the signature is 64 bytes. The signed message is the SHA-256 of the
 * voucher's canonical bytes: the UTF-8 JSON object of the secret's fields in a fixed order
 * (the order {@code SignedVoucherCodec} writes them), without the signature itself.
 */
public final class VoucherSignatureService {

    private static final HexFormat HEX = HexFormat.of();
    private static final ObjectMapper JSON = new ObjectMapper();

    private VoucherSignatureService() {
    }

    /**
     * Signs a voucher secret with the issuer's private key.
     *
     * @param secret the voucher fields to sign
     * @param issuerPrivateKeyHex 32-byte secp256k1 private key as hex
     * @param issuerPublicKeyHex 32-byte x-only public key of that private key as hex
     * @return the secret with its signature
     * @throws IllegalArgumentException if the private key is malformed or out of range
     */
    public static SignedVoucher createSigned(VoucherSecret secret,
                                             String issuerPrivateKeyHex,
                                             String issuerPublicKeyHex) {
        // The public key is stored as given and is not checked against the private key. If the
        // pair does not match, verify rejects the voucher.
        byte[] signature = Schnorr.sign(message(secret), HEX.parseHex(issuerPrivateKeyHex));
        return new SignedVoucher(secret, signature, issuerPublicKeyHex);
    }

    /**
     * Checks the issuer signature of a voucher against its issuer public key.
     *
     * @param voucher the signed voucher
     * @return {@code true} only if the signature is valid for these exact voucher fields;
     *         malformed keys or signatures give {@code false}
     */
    public static boolean verify(SignedVoucher voucher) {
        // Any runtime failure, such as bad hex in the public key (HexFormat throws
        // IllegalArgumentException), gives false instead of propagating.
        try {
            return Schnorr.verify(message(voucher.getSecret()),
                    HEX.parseHex(voucher.getIssuerPublicKey()),
                    voucher.getIssuerSignature());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * SHA-256 of the canonical JSON of the voucher fields.
     */
    private static byte[] message(VoucherSecret secret) {
        // Insertion order fixes the JSON key order and so the hash. Reordering, renaming or adding
        // a field changes the signed bytes, and vouchers signed before the change no longer
        // verify.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("voucherId", secret.getVoucherId().toString());
        fields.put("issuerId", secret.getIssuerId());
        fields.put("unit", secret.getUnit());
        fields.put("faceValue", secret.getFaceValue());
        // The default mapper writes null fields as JSON null, so an absent value is still part of
        // the signed bytes.
        fields.put("expiresAt", secret.getExpiresAt());
        fields.put("memo", secret.getMemo());
        fields.put("backingStrategy", secret.getBackingStrategy());
        fields.put("issuanceRatio", secret.getIssuanceRatio());
        fields.put("faceDecimals", secret.getFaceDecimals());
        fields.put("merchantMetadata", secret.getMerchantMetadata());
        fields.put("nonce", secret.getNonce());
        try {
            // Fixed UTF-8 encoding, so the same JSON text hashes the same whatever the platform
            // charset.
            return Utils.sha256(JSON.writeValueAsString(fields).getBytes(StandardCharsets.UTF_8));
        } catch (JsonProcessingException e) {
            // Reaches createSigned callers as IllegalArgumentException; in verify it is caught and
            // gives false.
            throw new IllegalArgumentException("Cannot encode voucher fields: " + e.getMessage(), e);
        }
    }
}
