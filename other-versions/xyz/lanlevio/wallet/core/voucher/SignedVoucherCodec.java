/*
 * Converts a signed voucher to and from a CBOR map keyed by field name. serialize flattens the
 * secret's fields plus the signature and public key into an ordered map and writes it as bytes.
 * deserialize reads the map back, casts each entry, rebuilds the secret through its create factory
 * and wraps it with the signature. Both directions wrap any failure, including a missing field or
 * a wrong type, in an IllegalArgumentException, so the two key sets must be kept identical.
 */
package xyz.lanlevio.wallet.core.voucher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import xyz.lanlevio.cashu.voucher.domain.BackingStrategy;
import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;
import xyz.lanlevio.cashu.voucher.domain.VoucherSecret;

/**
 * Codec for serialising and deserialising {@link SignedVoucher} instances.
 * <p>
 * This implementation uses CBOR (Concise Binary Object Representation) for
 * compact binary serialisation. The issuer signature is stored as a hex string.
 * </p>
 */
public class SignedVoucherCodec {

    /**
     * Jackson mapper backed by a CBOR factory, so writes and reads produce and consume binary CBOR
     * rather than JSON text.
     */
    private final ObjectMapper cborMapper;

    public SignedVoucherCodec() {
        this.cborMapper = new ObjectMapper(new CBORFactory());
    }

    /**
     * Serialise a signed voucher to CBOR bytes.
     *
     * @param voucher signed voucher
     * @return CBOR payload
     */
    public byte[] serialize(SignedVoucher voucher) {
        Objects.requireNonNull(voucher, "voucher");
        try {
            VoucherSecret secret = voucher.getSecret();
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("voucherId", secret.getVoucherId());
            payload.put("issuerId", secret.getIssuerId());
            payload.put("unit", secret.getUnit());
            payload.put("faceValue", secret.getFaceValue());
            payload.put("expiresAt", secret.getExpiresAt());
            payload.put("memo", secret.getMemo());
            // The strategy is stored by enum constant name, which deserialize turns back with
            // valueOf; a null strategy throws here and is wrapped as a serialisation failure.
            payload.put("backingStrategy", secret.getBackingStrategy().name());
            payload.put("issuanceRatio", secret.getIssuanceRatio());
            payload.put("faceDecimals", secret.getFaceDecimals());
            payload.put("merchantMetadata", secret.getMerchantMetadata());
            // The signature bytes go in as a hex string, e.g. bytes 0x0a 0xff become "0aff", and
            // parseHex turns them back on the way in.
            payload.put("issuerSignature", HexFormat.of().formatHex(voucher.getIssuerSignature()));
            payload.put("issuerPublicKey", voucher.getIssuerPublicKey());
            return cborMapper.writeValueAsBytes(payload);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to serialize signed voucher: " + e.getMessage(), e);
        }
    }

    /**
     * Deserialise a CBOR payload into a signed voucher.
     *
     * @param bytes CBOR payload
     * @return signed voucher instance
     */
    @SuppressWarnings("unchecked")
    public SignedVoucher deserialize(byte[] bytes) {
        Objects.requireNonNull(bytes, "bytes");
        try {
            Map<String, Object> payload = cborMapper.readValue(bytes, Map.class);
            String voucherId = (String) payload.get("voucherId");
            String issuerId = (String) payload.get("issuerId");
            String unit = (String) payload.get("unit");
            Number faceValueNum = (Number) payload.get("faceValue");
            // CBOR may decode an integer as Integer or Long depending on its size, so numbers are
            // read as Number and converted; a missing expiresAt stays null, while any other
            // missing number fails at its conversion below.
            Long expiresAt = payload.get("expiresAt") == null ? null : ((Number) payload.get("expiresAt")).longValue();
            String memo = (String) payload.get("memo");
            String strategyName = (String) payload.get("backingStrategy");
            Number issuanceRatioNum = (Number) payload.get("issuanceRatio");
            Number faceDecimalsNum = (Number) payload.get("faceDecimals");
            // Metadata is copied into a new ordered map when present; any non-map value, including
            // an absent entry, becomes an empty map.
            Map<String, Object> merchantMetadata = payload.get("merchantMetadata") instanceof Map<?, ?> meta
                    ? new LinkedHashMap<>((Map<String, Object>) meta)
                    : Collections.emptyMap();
            String signatureHex = (String) payload.get("issuerSignature");
            String issuerPublicKey = (String) payload.get("issuerPublicKey");

            VoucherSecret secret = VoucherSecret.create(
                    voucherId,
                    issuerId,
                    unit,
                    faceValueNum.longValue(),
                    expiresAt,
                    memo,
                    BackingStrategy.valueOf(strategyName),
                    issuanceRatioNum.doubleValue(),
                    faceDecimalsNum.intValue(),
                    merchantMetadata
            );
            byte[] signature = HexFormat.of().parseHex(signatureHex);
            return new SignedVoucher(secret, signature, issuerPublicKey);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to deserialize signed voucher: " + e.getMessage(), e);
        }
    }
}
