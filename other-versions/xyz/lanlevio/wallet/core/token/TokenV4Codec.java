/*
 * Converts between TokenEnvelope and the serialized TokenV4 string. encode checks the mint url,
 * unit and proof amounts, then groups proofs by keyset id into TokenData entries in first-seen
 * order. It writes secrets as UTF-8 text and signatures as bytes decoded from hex, attaches any
 * DLEQ data, and finally calls serialize(false). decode runs the reverse path: it deserializes,
 * requires a mint url, a unit, keyset bytes for each group and a signature for each proof, and
 * turns bytes back into lowercase hex. Each direction reports content failures as
 * TokenDecodingException with its own message scheme.
 */
package xyz.lanlevio.wallet.core.token;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.util.encoders.DecoderException;
import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.TokenV4;

@Slf4j
public class TokenV4Codec implements TokenCodec {

    @Override
    public String encode(TokenEnvelope envelope) throws TokenDecodingException {
        // These checks sit outside the try, so a null envelope surfaces as NullPointerException
        // and a blank mint url or unit surfaces as a bare IllegalArgumentException, not as
        // TokenDecodingException.
        Objects.requireNonNull(envelope, "envelope");
        if (envelope.mintUrl() == null || envelope.mintUrl().isBlank()) {
            throw new IllegalArgumentException("mintUrl is blank");
        }
        if (envelope.unit() == null || envelope.unit().isBlank()) {
            throw new IllegalArgumentException("unit is blank");
        }
        try {
            var token = new TokenV4();
            token.setMintUrl(envelope.mintUrl());
            token.setUnit(envelope.unit());
            // Group proofs by keyset using LinkedHashMap to preserve insertion order.

            var groupedByKeyset = new LinkedHashMap<String, TokenV4.TokenData>();
            for (var proof : envelope.proofs()) {
                // A zero or negative amount matches no keyword in the catch below. It therefore
                // ends up as "token encode failed: token proof amount must be positive".
                if (proof.amount() <= 0) {
                    throw new IllegalArgumentException("token proof amount must be positive");
                }
                // Empty or null keyset ids are accepted and grouped under "".
                String normalizedKeyset = proof.keysetId() == null ? "" : proof.keysetId();
                // A keyset id that is blank still forms its own group, but that group gets no
                // keyset bytes; a keyset id that is not valid hex is rejected.
                byte[] keysetBytes = null;
                // The group key is the untrimmed id while the bytes come from the trimmed one. For
                // example, "ab" and " ab" form two groups with identical keyset bytes.
                String ksTrimmed = normalizedKeyset.trim();
                if (!ksTrimmed.isEmpty()) {
                    try {
                        keysetBytes = Hex.decode(ksTrimmed);
                    } catch (DecoderException e) {
                        throw new IllegalArgumentException("token proof keyset id is not valid hex", e);
                    }
                }
                // The lambda needs an effectively final copy. The bytes are only stored when the
                // group is first created, and later proofs with the same key reuse that group.
                final byte[] keysetBytesFinal = keysetBytes;
                var tokenData = groupedByKeyset.computeIfAbsent(normalizedKeyset, k -> {
                    TokenV4.TokenData data = new TokenV4.TokenData();
                    if (keysetBytesFinal != null) {
                        data.setKeySetId(keysetBytesFinal);
                    }
                    return data;
                });
                var tokenProof = new TokenV4.TokenData.TokenProof();
                tokenProof.setAmount(proof.amount());
                tokenProof.setSecret(encodeSecret(proof.secret()));
                // A blank or non-hex signature yields null, which leaves the proof without a
                // signature instead of failing here.
                byte[] signature = decodeSignature(proof.cHex());
                if (signature != null) {
                    tokenProof.setSignature(signature);
                }
                // Add DLEQ proof if present.

                if (proof.hasDLEQ()) {
                    var dleqProof = new TokenV4.TokenData.TokenProof.DLEQProof();
                    dleqProof.setE(proof.dleq().e());
                    dleqProof.setS(proof.dleq().s());
                    // Include blinding factor 'r' if present
                    if (proof.dleq().hasBlindingFactor()) {
                        dleqProof.setR(proof.dleq().r());
                    }
                    tokenProof.setDleqProof(dleqProof);
                }
                tokenData.addProofs(tokenProof);
            }
            // The groups are copied into a list, which keeps the order in which each keyset was
            // first seen.
            token.setTokenDataList(new ArrayList<>(groupedByKeyset.values()));
            return token.serialize(false);
        } catch (IllegalArgumentException e) {
            // The branches are tested in order, so the first matching keyword decides. For
            // example, "token proof keyset id is not valid hex" becomes "token proof keyset id
            // invalid". A message that mentions both signature and secret maps to the signature
            // text. A null message lowers to "", so only the blank branch can match and gives
            // "unknown error".
            String rawMessage = e.getMessage();
            String lower = rawMessage == null ? "" : rawMessage.toLowerCase();
            String normalizedMessage;
            if (lower.contains("keyset") || lower.contains("key set")) {
                normalizedMessage = "token proof keyset id invalid";
            } else if (lower.contains("signature")) {
                normalizedMessage = "token proof missing signature";
            } else if (lower.contains("secret") || lower.contains("base64")) {
                normalizedMessage = "token secret is not valid Base64";
            } else if (rawMessage == null || rawMessage.isBlank()) {
                normalizedMessage = "token encode failed: unknown error";
            } else {
                normalizedMessage = "token encode failed: " + rawMessage;
            }
            throw new TokenDecodingException(normalizedMessage, e);
        }
    }

    @Override
    public TokenEnvelope decode(String serialized) throws TokenDecodingException {
        if (serialized == null || serialized.isBlank()) {
            throw new TokenDecodingException("token is blank");
        }
        try {
            // Parse failures from deserialize land in the generic catch, which reuses their
            // message as the reason.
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
            if (tokenData == null || tokenData.isEmpty()) {
                throw new TokenDecodingException("token contains no proofs");
            }
            List<TokenEnvelope.TokenProof> proofs = new ArrayList<>();
            int proofIndex = 0;
            for (TokenV4.TokenData data : tokenData) {
                // The keyset id is checked before the proof list. A group with no keyset bytes
                // therefore fails the decode even if it holds no proofs.
                String keysetId = decodeKeysetId(data.getKeySetId());
                List<TokenV4.TokenData.TokenProof> proofList = data.getProofs();
                if (proofList == null || proofList.isEmpty()) {
                    continue;
                }
                for (TokenV4.TokenData.TokenProof proof : proofList) {
                    String rawSecret = proof.getSecret();
                    byte[] decodedSecret = decodeSecret(rawSecret);
                    int secretLength = rawSecret == null ? 0 : rawSecret.length();
                    // Only the secret's length is logged, never its content. proofIndex keeps
                    // counting across all groups.
                    log.debug("token_v4_codec decode_proof proof_index={} amount={} secret_length={}", proofIndex++, proof.getAmount(), secretLength);
                    
                    // Decode DLEQ proof if present
                    TokenEnvelope.DLEQData dleqData = decodeDLEQ(proof.getDleqProof());
                    
                    // encodeSignature throws when the signature bytes are missing, so a single
                    // unsigned proof fails the whole token.
                    proofs.add(new TokenEnvelope.TokenProof(
                            proof.getAmount().intValue(),
                            encodeSignature(proof.getSignature()),
                            decodedSecret,
                            keysetId,
                            dleqData
                    ));
                }
            }
            // Needed because every group may have an empty proof list, in which case the earlier
            // non-empty check on tokenData passed.
            if (proofs.isEmpty()) {
                throw new TokenDecodingException("token contains no proofs");
            }
            return new TokenEnvelope(mintUrl, unit, proofs);
        } catch (TokenDecodingException e) {
            // Rethrown unchanged so the specific messages above are not rewrapped by the generic
            // catch below.
            throw e;
        } catch (Exception e) {
            String detail = e.getMessage();
            // An exception with a null or blank message becomes "unknown error". Any other message
            // is passed through as is.
            String reason = detail == null || detail.isBlank() ? "unknown error" : detail;
            throw new TokenDecodingException(reason, e);
        }
    }
    /**
     * Unlike the inline check in encode, this rejects blank ids outright. Its messages contain
     * "keyset", so encode's catch would map them to "token proof keyset id invalid".
     */
    private byte[] requireKeysetId(String keysetId) {
        if (keysetId == null || keysetId.isBlank()) {
            throw new IllegalArgumentException("token proof missing keyset id");
        }
        try {
            return Hex.decode(keysetId.trim());
        } catch (DecoderException e) {
            throw new IllegalArgumentException("token proof keyset id is not valid hex", e);
        }
    }

    private String encodeSecret(byte[] secret) {
        // A null or empty secret is written as "". decodeSecret turns that back into an empty
        // array.
        if (secret == null || secret.length == 0) {
            return "";
        }
        return new String(secret, StandardCharsets.UTF_8);
    }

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

    /**
     * Hex.toHexString produces lowercase, so an uppercase id such as "00AB" given to encode comes
     * back as "00ab".
     */
    private String decodeKeysetId(byte[] keysetBytes) throws TokenDecodingException {
        if (keysetBytes == null || keysetBytes.length == 0) {
            throw new TokenDecodingException("token missing keyset id");
        }
        return Hex.toHexString(keysetBytes);
    }

    /**
     * Blank gives an empty array. JSON-array secrets and 64-character hex strings are kept as
     * their UTF-8 text. Anything else is kept as UTF-8 text as well.
     */
    private byte[] decodeSecret(String secret) throws TokenDecodingException {
        // Whitespace-only input counts as blank here and yields an empty array. Every other input
        // returns the UTF-8 bytes of the string as given.
        if (secret == null || secret.isBlank()) {
            return new byte[0];
        }
        
        // Handle JSON array format (e.g., ["R51qiOl8...",{"nonce":"9aa2583d7d5d97d2","data":"..."}])
        if (secret.startsWith("[")) {
            // This is a JSON array - keep it as-is!
            // The secret IS stored as the full JSON string, not base64-encoded.
            return secret.getBytes(StandardCharsets.UTF_8);
        }
        
        // 64 hex chars: keep the hex string itself as UTF-8 bytes.
        if (secret.length() == 64 && isHexString(secret)) {
            // A 64-character hex string is kept as its text so the secret is not altered.
            return secret.getBytes(StandardCharsets.UTF_8);
        }
        
        // Other formats are kept as the text that was encoded
        try {
            // Plain-text secrets come back as the text that was encoded, matching encodeSecret.
            return secret.getBytes(StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Fallback: keep as UTF-8 string
            return secret.getBytes(StandardCharsets.UTF_8);
        }
    }
    
    /**
     * Accepts both letter cases. The caller only reaches this after confirming the length is 64.
     */
    private boolean isHexString(String s) {
        for (char c : s.toCharArray()) {
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
                return false;
            }
        }
        return true;
    }

    private String encodeSignature(byte[] signature) throws TokenDecodingException {
        // A null or zero-length signature fails the decode with a message that names the missing
        // signature.
        if (signature == null || signature.length == 0) {
            throw new TokenDecodingException("token proof missing signature");
        }
        return Hex.toHexString(signature);
    }

    private TokenEnvelope.DLEQData decodeDLEQ(TokenV4.TokenData.TokenProof.DLEQProof dleqProof) {
        // A DLEQ proof is returned only when both e and s are non-empty. r is passed through as
        // is, including null or empty, and incomplete proofs are dropped with a debug log instead
        // of failing the decode.
        if (dleqProof == null) {
            return null;
        }
        byte[] e = dleqProof.getE();
        byte[] s = dleqProof.getS();
        if (e == null || e.length == 0 || s == null || s.length == 0) {
            log.debug("token_v4_codec dleq_incomplete e_present={} s_present={}", e != null && e.length > 0, s != null && s.length > 0);
            return null;
        }
        byte[] r = dleqProof.getR();
        log.debug("token_v4_codec dleq_decoded has_r={}", r != null && r.length > 0);
        return new TokenEnvelope.DLEQData(e, s, r);
    }
}
