package xyz.lanlevio.wallet.core.voucher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import xyz.lanlevio.cashu.common.VoucherSecret;
import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;

/**
 * Codec for serializing and deserializing {@link SignedVoucher} instances.
 * <p>
 * Uses CBOR (Concise Binary Object Representation) format for compact binary
 * serialization while preserving all cryptographic material (signature, public key).
 * Given a JSON mapper, it writes the same fields as JSON (the Nostr voucher ledger's content).
 */
public class SignedVoucherCodec {

    /**
     * A CBOR-backed mapper by default, so the output is compact binary rather than JSON text.
     */
    private final ObjectMapper mapper;

    public SignedVoucherCodec() {
        this(new ObjectMapper(new CBORFactory()));
    }

    public SignedVoucherCodec(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * Serialize a signed voucher to CBOR bytes.
     *
     * @param voucher the signed voucher to serialize
     * @return CBOR-encoded bytes
     * @throws IllegalArgumentException if serialization fails
     */
    public byte[] serialize(SignedVoucher voucher) {
        // Any failure below, including a null secret or voucher id, comes back as
        // IllegalArgumentException with the cause attached.
        Objects.requireNonNull(voucher, "voucher");

        try {
            var secret = voucher.getSecret();

            // Convert to a serializable map for CBOR
            Map<String, Object> map = new LinkedHashMap<>();

            // VoucherSecret fields
            map.put("voucherId", secret.getVoucherId().toString());
            // Keys in this map must match the names read in deserialize; renaming one here without
            // changing the other breaks round trips.
            map.put("issuerId", secret.getIssuerId());
            map.put("unit", secret.getUnit());
            map.put("faceValue", secret.getFaceValue());
            map.put("expiresAt", secret.getExpiresAt());
            map.put("memo", secret.getMemo());
            map.put("backingStrategy", secret.getBackingStrategy());
            map.put("issuanceRatio", secret.getIssuanceRatio());
            map.put("faceDecimals", secret.getFaceDecimals());
            map.put("merchantMetadata", secret.getMerchantMetadata());
            map.put("nonce", secret.getNonce());
            // The signature bytes are stored as hex text, and deserialize parses that hex back to
            // bytes.
            map.put("issuerSignature", HexFormat.of().formatHex(voucher.getIssuerSignature()));
            map.put("issuerPublicKey", voucher.getIssuerPublicKey());

            return mapper.writeValueAsBytes(map);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to serialize signed voucher: " + e.getMessage(), e);
        }
    }

    /**
     * Deserialize a signed voucher from CBOR bytes.
     *
     * @param bytes CBOR-encoded bytes
     * @return the deserialized signed voucher
     * @throws IllegalArgumentException if deserialization fails
     */
    @SuppressWarnings("unchecked")
    public SignedVoucher deserialize(byte[] bytes) {
        Objects.requireNonNull(bytes, "bytes");

        try {
            // Numbers come back as whatever Number type CBOR decoding picks, so below they are
            // read through Number and converted rather than cast to a fixed type.
            Map<String, Object> map = mapper.readValue(bytes, Map.class);

            // Extract VoucherSecret fields
            String voucherIdStr = (String) map.get("voucherId");
            String issuerId = (String) map.get("issuerId");
            String unit = (String) map.get("unit");
            Number faceValueNum = (Number) map.get("faceValue");
            // expiresAt may be absent and stays null; faceValue, issuanceRatio and faceDecimals
            // have no such check, so a missing value ends in the IllegalArgumentException from the
            // catch.
            Long expiresAt = map.get("expiresAt") != null
                    ? ((Number) map.get("expiresAt")).longValue()
                    : null;
            String memo = (String) map.get("memo");
            String backingStrategy = (String) map.get("backingStrategy");
            Number issuanceRatioNum = (Number) map.get("issuanceRatio");
            Number faceDecimalsNum = (Number) map.get("faceDecimals");
            // A merchantMetadata value that is not a string becomes null instead of causing a cast
            // error.
            String merchantMetadata = map.get("merchantMetadata") instanceof String s ? s : null;
            String nonce = (String) map.get("nonce");
            String issuerSignatureHex = (String) map.get("issuerSignature");
            String issuerPublicKey = (String) map.get("issuerPublicKey");

            // Build VoucherSecret
            VoucherSecret secret = VoucherSecret.builder()
                    .voucherId(UUID.fromString(voucherIdStr))
                    .issuerId(issuerId)
                    .unit(unit)
                    .faceValue(faceValueNum.longValue())
                    .expiresAt(expiresAt)
                    .memo(memo)
                    .backingStrategy(backingStrategy)
                    .issuanceRatio(issuanceRatioNum.doubleValue())
                    .faceDecimals(faceDecimalsNum.intValue())
                    .merchantMetadata(merchantMetadata)
                    .nonce(nonce)
                    .issuerSignature(issuerSignatureHex)
                    .issuerPublicKey(issuerPublicKey)
                    .build();

            // Parse signature hex to bytes
            byte[] issuerSignature = HexFormat.of().parseHex(issuerSignatureHex);

            // The same hex signature goes into the secret as text and into the voucher as the
            // parsed bytes.
            return new SignedVoucher(secret, issuerSignature, issuerPublicKey);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to deserialize signed voucher: " + e.getMessage(), e);
        }
    }
}
