/*
 * Converts a TokenEnvelope to and from the serialized TokenV4 string. On encode, proofs are
 * grouped into one TokenData per keyset ID in first-seen order. Each proof's hex signature becomes
 * bytes and its secret becomes UTF-8 text, with any DLEQ data attached. On decode, the token is
 * deserialized, its mint URL, unit and token data are checked, and every group's proofs are
 * flattened back into one envelope list. The helper pairs at the bottom mirror each other, so a
 * secret or signature that is encoded and then decoded comes back as the same value.
 */
package xyz.lanlevio.wallet.core.token;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.util.encoders.DecoderException;
import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.TokenV4;
import xyz.lanlevio.wallet.core.util.SecretLogRef;

/**
 * Wallet-core codec that bridges {@link TokenEnvelope} and CDK-compatible
 * {@code TokenV4} wire format.
 */
@Slf4j
public class TokenV4Codec implements TokenCodec {

    @Override
    public String encode(TokenEnvelope envelope) throws TokenDecodingException {
        Objects.requireNonNull(envelope, "envelope");

        // These two checks sit outside the try block, so a blank mint URL or unit reaches the
        // caller as a plain IllegalArgumentException rather than a TokenDecodingException.
        if (envelope.mintUrl() == null || envelope.mintUrl().isBlank()) {
            throw new IllegalArgumentException("mintUrl is blank");
        }
        if (envelope.unit() == null || envelope.unit().isBlank()) {
            throw new IllegalArgumentException("unit is blank");
        }
        try {
            TokenV4 token = new TokenV4();
            token.setMintUrl(envelope.mintUrl());
            token.setUnit(envelope.unit());

            // A LinkedHashMap keeps the groups in the order their keysets first appear, so the
            // wire output lists keysets in envelope order. For example, proofs with keysets A, B,
            // A give two groups, A holding proofs one and three and B holding proof two.
            Map<String, TokenV4.TokenData> groupedByKeyset = new LinkedHashMap<>();
            for (TokenEnvelope.TokenProof proof : envelope.proofs()) {
                if (proof.amount() <= 0) {
                    throw new IllegalArgumentException("token proof amount must be positive");
                }

                // A null keyset ID groups with "" and produces token data with no keyset ID set; a
                // non-hex ID is rejected.
                String normalizedKeyset = proof.keysetId() == null ? "" : proof.keysetId();
                byte[] keysetBytes = null;
                String ksTrimmed = normalizedKeyset.trim();
                if (!ksTrimmed.isEmpty()) {
                    keysetBytes = requireKeysetId(ksTrimmed);
                }
                final byte[] keysetBytesFinal = keysetBytes;

                // The keyset bytes are set only when the group is first created; later proofs with
                // the same key reuse that TokenData.
                TokenV4.TokenData tokenData = groupedByKeyset.computeIfAbsent(normalizedKeyset, k -> {
                    TokenV4.TokenData data = new TokenV4.TokenData();
                    if (keysetBytesFinal != null) {
                        data.setKeySetId(keysetBytesFinal);
                    }
                    return data;
                });

                TokenV4.TokenData.TokenProof tokenProof = new TokenV4.TokenData.TokenProof();
                tokenProof.setAmount(proof.amount());
                tokenProof.setSecret(encodeSecret(proof.secret()));

                byte[] sigBytes = decodeSignature(proof.cHex());
                if (sigBytes != null) {
                    tokenProof.setSignature(sigBytes);
                }

                // Map DLEQ data if present
                if (proof.hasDLEQ()) {
                    TokenV4.TokenData.TokenProof.DLEQProof dleqProof =
                        new TokenV4.TokenData.TokenProof.DLEQProof();
                    dleqProof.setE(proof.dleq().e());
                    dleqProof.setS(proof.dleq().s());
                    // The blinding factor is copied only when it is non-empty, so an empty r array
                    // is left off the wire proof.
                    if (proof.dleq().hasBlindingFactor()) {
                        dleqProof.setR(proof.dleq().r());
                    }
                    tokenProof.setDleqProof(dleqProof);
                }

                tokenData.addProofs(tokenProof);
            }

            // The groups are copied into a new list, so the token does not hold the map's live
            // values view.
            token.setTokenDataList(new java.util.ArrayList<>(groupedByKeyset.values()));
            return token.serialize(false);
        } catch (IllegalArgumentException e) {
            String msg = e.getMessage();
            String lower = msg == null ? "" : msg.toLowerCase();

            String normalized;
            // The keyword tests run in this order, so a message that mentions both keyset and
            // secret is reported as a keyset error.
            if (lower.contains("keyset") || lower.contains("key set")) {
                normalized = "token proof keyset id invalid";
            } else if (lower.contains("signature")) {
                normalized = "token proof missing signature";
            } else if (lower.contains("secret") || lower.contains("base64")) {
                normalized = "token secret is not valid Base64";
            } else {
                normalized = msg != null && !msg.isBlank()
                    ? "token encode failed: " + msg
                    : "token encode failed: unknown error";
            }
            throw new TokenDecodingException(normalized, e);
        }
    }

    @Override
    public TokenEnvelope decode(String serialized) throws TokenDecodingException {
        if (serialized == null || serialized.isBlank()) {
            throw new TokenDecodingException("token is blank");
        }

        try {
            // Deserialization failures from the library fall through to the generic catch below
            // and are wrapped with their own message.
            TokenV4 token = TokenV4.deserialize(serialized);

            String mintUrl = token.getMintUrl();
            if (mintUrl == null || mintUrl.isBlank()) {
                throw new TokenDecodingException("token missing mint url");
            }

            String unit = token.getUnit();
            if (unit == null || unit.isBlank()) {
                throw new TokenDecodingException("token missing unit");
            }

            List<TokenV4.TokenData> tokenData = token.getTokenDataList();
            // An empty token data list is rejected here. The check after the loop also catches
            // lists whose groups all hold no proofs.
            if (tokenData == null || tokenData.isEmpty()) {
                throw new TokenDecodingException("token contains no proofs");
            }

            List<TokenEnvelope.TokenProof> proofs = new java.util.ArrayList<>();
            int proofIndex = 0;
            for (TokenV4.TokenData data : tokenData) {
                // The keyset is decoded before the empty-proof check, so a group with no keyset ID
                // fails the whole decode even when it has no proofs.
                String keysetId = decodeKeysetId(data.getKeySetId());
                List<TokenV4.TokenData.TokenProof> proofList = data.getProofs();
                if (proofList == null || proofList.isEmpty()) {
                    continue;
                }

                for (TokenV4.TokenData.TokenProof proof : proofList) {
                    byte[] decodedSecret = decodeSecret(proof.getSecret());

                    // proofIndex runs across all groups, so the indices in the log are unique
                    // within one token. Only the secret's kind is logged, not its value.
                    log.debug("token_v4_codec decode_proof proof_index={} amount={} secret_kind={}",
                        proofIndex++, proof.getAmount(), SecretLogRef.kindOf(decodedSecret));

                    // Map DLEQ data if present
                    TokenEnvelope.DLEQData dleqData = decodeDLEQ(proof.getDleqProof());

                    // A null amount throws a NullPointerException here, and a non-positive amount
                    // makes the TokenProof constructor throw. The generic catch wraps both. The
                    // keyset string comes back as lowercase hex from Hex.toHexString.
                    proofs.add(new TokenEnvelope.TokenProof(
                        proof.getAmount().intValue(),
                        encodeSignature(proof.getSignature()),
                        decodedSecret,
                        keysetId,
                        dleqData
                    ));
                }
            }

            if (proofs.isEmpty()) {
                throw new TokenDecodingException("token contains no proofs");
            }

            return new TokenEnvelope(mintUrl, unit, proofs);

        } catch (TokenDecodingException e) {
            throw e;
        } catch (Exception e) {
            String detail = e.getMessage();
            String reason = detail != null && !detail.isBlank() ? detail : "unknown error";
            throw new TokenDecodingException(reason, e);
        }
    }

    private byte[] requireKeysetId(String keysetId) {
        if (keysetId == null || keysetId.isBlank()) {
            throw new IllegalArgumentException("token proof missing keyset id");
        }
        try {
            // Trimming here means a keyset with surrounding spaces still decodes. The grouping map
            // in encode, however, is keyed by the untrimmed string.
            return Hex.decode(keysetId.trim());
        } catch (DecoderException e) {
            throw new IllegalArgumentException("token proof keyset id is not valid hex", e);
        }
    }

    /**
     * Secrets go out as UTF-8 text, the counterpart of decodeSecret, which keeps them as text.
     */
    private String encodeSecret(byte[] secret) {
        if (secret == null || secret.length == 0) {
            return "";
        }
        return new String(secret, StandardCharsets.UTF_8);
    }

    /**
     * A blank cHex gives null, and so does one that fails hex decoding; in either case encode sets
     * no signature on the wire proof.
     */
    private byte[] decodeSignature(String cHex) {
        if (cHex == null || cHex.isBlank()) {
            return null;
        }
        try {
            return Hex.decode(cHex.trim());
        } catch (DecoderException e) {
            return null;
        }
    }

    private String decodeKeysetId(byte[] keysetBytes) throws TokenDecodingException {
        if (keysetBytes == null || keysetBytes.length == 0) {
            throw new TokenDecodingException("token missing keyset id");
        }
        return Hex.toHexString(keysetBytes);
    }

    /**
     * Secrets are kept as their UTF-8 text in every case, including JSON-array secrets, hex
     * secrets and text that happens to be valid Base64, since decoding that text would change
     * the secret the mint signed.
     */
    private byte[] decodeSecret(String secret) throws TokenDecodingException {
        if (secret == null || secret.isBlank()) {
            return new byte[0];
        }
        return secret.getBytes(StandardCharsets.UTF_8);
    }

    private String encodeSignature(byte[] signature) throws TokenDecodingException {
        // Decode requires every proof to carry a signature, and an empty byte array counts as
        // missing.
        if (signature == null || signature.length == 0) {
            throw new TokenDecodingException("token proof missing signature");
        }
        return Hex.toHexString(signature);
    }

    private TokenEnvelope.DLEQData decodeDLEQ(TokenV4.TokenData.TokenProof.DLEQProof dleqProof) {
        if (dleqProof == null) {
            return null;
        }
        byte[] e = dleqProof.getE();
        byte[] s = dleqProof.getS();
        // DLEQ data is kept only when both e and s are non-empty. Otherwise the proof is decoded
        // without DLEQ rather than failing the token.
        if (e == null || e.length == 0 || s == null || s.length == 0) {
            // Incomplete DLEQ data - log and skip
            log.debug("token_v4_codec dleq_incomplete e_present={} s_present={}",
                e != null && e.length > 0, s != null && s.length > 0);
            return null;
        }
        byte[] r = dleqProof.getR();
        log.debug("token_v4_codec dleq_decoded has_r={}", r != null && r.length > 0);
        return new TokenEnvelope.DLEQData(e, s, r);
    }
}
