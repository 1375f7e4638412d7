package xyz.lanlevio.cashu.voucher.domain;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import xyz.lanlevio.cashu.common.VoucherSecret;

/**
 * Signs and verifies vouchers with the issuer's secp256k1 identity key.
 *
 * <p>Scheme: BIP-340 Schnorr. The issuer public key is the 32-byte x-only key (the wallet's
 * Nostr identity key) and the signature is 64 bytes. The signed message is the SHA-256 of the
 * voucher's canonical bytes: the UTF-8 JSON object of the secret's fields in a fixed order
 * (the order {@code SignedVoucherCodec} writes them), without the signature itself.
 */
public final class VoucherSignatureService {

    private static final X9ECParameters SECP256K1 = CustomNamedCurves.getByName("secp256k1");
    private static final BigInteger N = SECP256K1.getN();
    private static final ECPoint G = SECP256K1.getG();
    private static final HexFormat HEX = HexFormat.of();
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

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
        byte[] signature = schnorrSign(message(secret), HEX.parseHex(issuerPrivateKeyHex));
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
        try {
            return schnorrVerify(message(voucher.getSecret()),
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
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("voucherId", secret.getVoucherId().toString());
        fields.put("issuerId", secret.getIssuerId());
        fields.put("unit", secret.getUnit());
        fields.put("faceValue", secret.getFaceValue());
        fields.put("expiresAt", secret.getExpiresAt());
        fields.put("memo", secret.getMemo());
        fields.put("backingStrategy", secret.getBackingStrategy());
        fields.put("issuanceRatio", secret.getIssuanceRatio());
        fields.put("faceDecimals", secret.getFaceDecimals());
        fields.put("merchantMetadata", secret.getMerchantMetadata());
        fields.put("nonce", secret.getNonce());
        try {
            return sha256(JSON.writeValueAsString(fields).getBytes(StandardCharsets.UTF_8));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot encode voucher fields: " + e.getMessage(), e);
        }
    }

    // ---- BIP-340 ----

    private static byte[] schnorrSign(byte[] msg, byte[] secretKey) {
        BigInteger d0 = new BigInteger(1, secretKey);
        if (secretKey.length != 32 || d0.signum() == 0 || d0.compareTo(N) >= 0) {
            throw new IllegalArgumentException("Issuer private key must be 32 bytes in [1, n-1]");
        }
        ECPoint p = G.multiply(d0).normalize();
        BigInteger d = hasEvenY(p) ? d0 : N.subtract(d0);
        byte[] px = bytes32(p.getAffineXCoord().toBigInteger());

        byte[] aux = new byte[32];
        RANDOM.nextBytes(aux);
        byte[] t = xor(bytes32(d), taggedHash("BIP0340/aux", aux));
        BigInteger k0 = new BigInteger(1, taggedHash("BIP0340/nonce", t, px, msg)).mod(N);
        if (k0.signum() == 0) {
            throw new IllegalStateException("BIP-340 nonce is zero");
        }
        ECPoint r = G.multiply(k0).normalize();
        BigInteger k = hasEvenY(r) ? k0 : N.subtract(k0);
        byte[] rx = bytes32(r.getAffineXCoord().toBigInteger());
        BigInteger e = new BigInteger(1, taggedHash("BIP0340/challenge", rx, px, msg)).mod(N);

        byte[] sig = new byte[64];
        System.arraycopy(rx, 0, sig, 0, 32);
        System.arraycopy(bytes32(k.add(e.multiply(d)).mod(N)), 0, sig, 32, 32);
        return sig;
    }

    private static boolean schnorrVerify(byte[] msg, byte[] publicKey, byte[] sig) {
        if (publicKey.length != 32 || sig == null || sig.length != 64) {
            return false;
        }
        // lift_x: the point with this x and an even y; decodePoint rejects x not on the curve
        byte[] compressed = new byte[33];
        compressed[0] = 0x02;
        System.arraycopy(publicKey, 0, compressed, 1, 32);
        ECPoint p = SECP256K1.getCurve().decodePoint(compressed);

        BigInteger r = new BigInteger(1, Arrays.copyOfRange(sig, 0, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(sig, 32, 64));
        if (r.compareTo(SECP256K1.getCurve().getField().getCharacteristic()) >= 0 || s.compareTo(N) >= 0) {
            return false;
        }
        BigInteger e = new BigInteger(1,
                taggedHash("BIP0340/challenge", Arrays.copyOfRange(sig, 0, 32), publicKey, msg)).mod(N);
        ECPoint rPoint = G.multiply(s).add(p.multiply(N.subtract(e))).normalize();
        return !rPoint.isInfinity()
                && hasEvenY(rPoint)
                && rPoint.getAffineXCoord().toBigInteger().equals(r);
    }

    private static boolean hasEvenY(ECPoint point) {
        return !point.getAffineYCoord().toBigInteger().testBit(0);
    }

    private static byte[] bytes32(BigInteger value) {
        return BigIntegers.asUnsignedByteArray(32, value);
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    private static byte[] taggedHash(String tag, byte[]... parts) {
        byte[] tagHash = sha256(tag.getBytes(StandardCharsets.UTF_8));
        MessageDigest digest = newSha256();
        digest.update(tagHash);
        digest.update(tagHash);
        for (byte[] part : parts) {
            digest.update(part);
        }
        return digest.digest();
    }

    private static byte[] sha256(byte[] data) {
        return newSha256().digest(data);
    }

    private static MessageDigest newSha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
