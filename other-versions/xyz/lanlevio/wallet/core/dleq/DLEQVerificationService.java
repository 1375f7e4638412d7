package xyz.lanlevio.wallet.core.dleq;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import xyz.lanlevio.cashu.common.KeySet;
import xyz.lanlevio.cashu.common.PublicKey;
import xyz.lanlevio.cashu.crypto.DLEQUtils;
import xyz.lanlevio.cashu.entities.rest.GetKeySetsResponse;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.token.TokenEnvelope;

/**
 * Service for verifying DLEQ (Discrete Log Equality) proofs on token proofs.
 *
 * <p><strong>Purpose:</strong></p>
 * <p>Verifies that token proofs were properly signed by the mint, using the mint's
 * keyset public keys and the sender's blinding factor (r).</p>
 *
 * <p><strong>Usage:</strong></p>
 * <pre>
 * DLEQVerificationService verifier = new DLEQVerificationService(mintApi);
 *
 * // Verify a token
 * VerificationResult result = verifier.verifyToken(tokenEnvelope);
 *
 * if (result.allValid()) {
 *     System.out.println("All proofs verified successfully!");
 * } else {
 *     System.out.println("Verification failed for some proofs");
 * }
 * </pre>
 *
 * @see TokenEnvelope.DLEQData
 * @see DLEQUtils
 */
@Slf4j
public class DLEQVerificationService {

    private final MintApi mintApi;
    /**
     * Keyed by "mintUrl:keysetId", then by amount. Not synchronized, so one instance should not be
     * shared across threads.
     */
    private final Map<String, Map<Integer, byte[]>> keysetCache = new HashMap<>();

    /**
     * Create a DLEQ verification service.
     *
     * @param mintApi Mint API for retrieving keyset public keys (must not be null)
     */
    public DLEQVerificationService(MintApi mintApi) {
        this.mintApi = Objects.requireNonNull(mintApi, "mintApi");
    }

    /**
     * Verify DLEQ proofs for all proofs in a token.
     *
     * <p>For each proof with DLEQ data:</p>
     * <ol>
     *   <li>Retrieve mint's public key for the keyset and amount</li>
     *   <li>Verify DLEQ proof against mint's public key using sender's r</li>
     * </ol>
     *
     * <p>Proofs without DLEQ data are skipped and not treated as failures.</p>
     *
     * @param envelope Token to verify (must not be null)
     * @return Verification result containing per-proof verification status
     * @throws NullPointerException if envelope is null
     */
    public VerificationResult verifyToken(TokenEnvelope envelope) {
        Objects.requireNonNull(envelope, "envelope");

        String mintUrl = envelope.mintUrl();
        List<ProofVerificationResult> results = new ArrayList<>();
        int totalProofs = envelope.proofs().size();
        int proofsWithDLEQ = 0;
        int verifiedProofs = 0;

        // The list index is kept in each result so failures can be matched back to the token's
        // proof order.
        for (int i = 0; i < envelope.proofs().size(); i++) {
            TokenEnvelope.TokenProof proof = envelope.proofs().get(i);
            ProofVerificationResult result = verifyProof(mintUrl, proof, i);
            results.add(result);

            if (result.hasDLEQ()) {
                proofsWithDLEQ++;
                if (result.valid()) {
                    verifiedProofs++;
                }
            }
        }

        // Token is valid if all proofs with DLEQ are valid
        // Proofs without DLEQ are considered valid (not required to have DLEQ)
        boolean allValid = (proofsWithDLEQ == 0) || (verifiedProofs == proofsWithDLEQ);

        log.info("dleq_verification_completed mint_url={} total_proofs={} proofs_with_dleq={} verified={}",
                mintUrl, totalProofs, proofsWithDLEQ, verifiedProofs);

        return new VerificationResult(totalProofs, proofsWithDLEQ, verifiedProofs, allValid, results);
    }

    /**
     * Verify DLEQ proof for a single token proof.
     *
     * @param mintUrl Mint URL
     * @param proof Token proof to verify
     * @param index Proof index in token (for logging)
     * @return Verification result for this proof
     */
    private ProofVerificationResult verifyProof(String mintUrl, TokenEnvelope.TokenProof proof, int index) {
        if (!proof.hasDLEQ()) {
            log.debug("dleq_verification_skipped proof_index={} reason=no_dleq_data", index);
            // No DLEQ gives hasDLEQ=false and valid=true, so these proofs never count against
            // allValid.
            return new ProofVerificationResult(index, proof.amount(), proof.keysetId(),
                    false, true, null);
        }

        TokenEnvelope.DLEQData dleq = proof.dleq();
        String keysetId = proof.keysetId();
        int amount = proof.amount();

        try {
            // Get mint's public key for this amount
            byte[] mintPubKeyBytes = getMintPublicKey(mintUrl, keysetId, amount);
            // Null covers both a keyset the mint could not return and an amount with no key in
            // that keyset.
            if (mintPubKeyBytes == null) {
                log.warn("dleq_verification_failed proof_index={} keyset={} reason=keyset_not_found",
                        index, keysetId);
                return new ProofVerificationResult(index, amount, keysetId,
                        true, false, "Cannot retrieve keyset " + keysetId + " from mint for DLEQ verification");
            }

            // Without the blinding factor the DLEQ proof cannot be verified,
            // so a proof with DLEQ but without r is considered failed
            if (!dleq.hasBlindingFactor()) {
                log.warn("dleq_verification_incomplete proof_index={} keyset={} reason=missing_blinding_factor",
                        index, keysetId);
                return new ProofVerificationResult(index, amount, keysetId,
                        true, false, "DLEQ proof present but blinding factor (r) missing for Carol verification");
            }

            // Perform full DLEQ verification with blinding factor
            log.debug("dleq_verification proof_index={} keyset={} amount={} has_complete_dleq=true",
                    index, keysetId, amount);

            // DLEQUtils takes e, s and r as lowercase hex, while C and A are passed as decoded
            // curve points.
            String eHex = bytesToHex(dleq.e());
            String sHex = bytesToHex(dleq.s());
            String rHex = bytesToHex(dleq.r());
            // Throws on malformed hex or an off-curve point; the catch below turns that into a
            // failed result rather than an exception.
            org.bouncycastle.math.ec.ECPoint C = decodePoint(hexToBytes(proof.cHex()));
            org.bouncycastle.math.ec.ECPoint A = decodePoint(mintPubKeyBytes);
            byte[] secret = proof.secret();

            boolean valid = DLEQUtils.verifyProofWithBlindingFactor(eHex, sHex, rHex, secret, C, A);

            if (valid) {
                log.debug("dleq_verification_passed proof_index={} keyset={} amount={}",
                        index, keysetId, amount);
                return new ProofVerificationResult(index, amount, keysetId,
                        true, true, null);
            } else {
                log.warn("dleq_verification_failed proof_index={} keyset={} amount={}",
                        index, keysetId, amount);
                return new ProofVerificationResult(index, amount, keysetId,
                        true, false, "DLEQ cryptographic verification failed - signature may be invalid");
            }

        } catch (Exception e) {
            log.error("dleq_verification_error proof_index={} keyset={} error={}",
                    index, keysetId, e.getMessage(), e);
            return new ProofVerificationResult(index, amount, keysetId,
                    true, false, "Verification error: " + e.getMessage());
        }
    }

    /**
     * Get mint's public key for a specific keyset and amount.
     *
     * <p>Caches keyset public keys to avoid repeated mint API calls.</p>
     *
     * @param mintUrl Mint URL
     * @param keysetId Keyset ID from token proof
     * @param amount Amount for which to retrieve public key
     * @return Public key bytes or null if not found
     */
    private byte[] getMintPublicKey(String mintUrl, String keysetId, int amount) {
        // The mint URL is part of the key, so equal keyset ids from different mints do not
        // collide.
        String cacheKey = mintUrl + ":" + keysetId;

        Map<Integer, byte[]> pubByAmount = keysetCache.get(cacheKey);
        if (pubByAmount == null) {
            try {
                GetKeySetsResponse response = mintApi.keyset(mintUrl, keysetId);
                if (response != null && response.getKeySets() != null) {
                    // Only the first keyset that has keys is used; later ones in the response are
                    // ignored.
                    for (KeySet keyset : response.getKeySets()) {
                        if (keyset.getKeys() != null) {
                            pubByAmount = new HashMap<>();
                            // Keys are indexed by BigInteger amounts, convert to int
                            for (Map.Entry<BigInteger, PublicKey> entry : keyset.getKeys().getValues().entrySet()) {
                                PublicKey pk = entry.getValue();
                                // intValue() keeps only the low 32 bits, so amounts above
                                // Integer.MAX_VALUE would land under a wrong key.
                                pubByAmount.put(entry.getKey().intValue(), pk.toBytes());
                            }
                            // Only successful fetches are cached, so a failed or empty fetch is
                            // tried again on the next proof.
                            keysetCache.put(cacheKey, pubByAmount);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                log.warn("dleq_keyset_fetch_failed mint_url={} keyset_id={} error={}",
                        mintUrl, keysetId, e.getMessage());
                // Fetch errors are logged as warnings and become null, which the caller reports as
                // keyset not found.
                return null;
            }
        }

        if (pubByAmount == null) {
            return null;
        }

        return pubByAmount.get(amount);
    }

    /**
     * Decode EC point from bytes.
     */
    private org.bouncycastle.math.ec.ECPoint decodePoint(byte[] bytes) {
        org.bouncycastle.jce.spec.ECNamedCurveParameterSpec spec =
            org.bouncycastle.jce.ECNamedCurveTable.getParameterSpec("secp256k1");
        // Normalizing gives affine coordinates for the verification step that follows.
        return spec.getCurve().decodePoint(bytes).normalize();
    }

    /**
     * Convert byte array to hex string.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte becomes two lowercase digits, e.g. byte -1 gives "ff" and 10 gives "0a".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Convert hex string to byte array.
     */
    private byte[] hexToBytes(String hex) {
        int len = hex.length();
        // Expects an even length; with an odd length the last charAt(i + 1) throws. A non-hex
        // digit gives -1 and corrupts the byte without failing.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                                + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Clear the keyset cache.
     *
     * <p>Useful for freeing memory or forcing fresh keys from mint.</p>
     */
    public void clearCache() {
        // Clearing makes the next verification fetch keys from the mint again, picking up any
        // change there.
        keysetCache.clear();
    }

    /**
     * Result of verifying all proofs in a token.
     */
    public record VerificationResult(
            int totalProofs,
            int proofsWithDLEQ,
            int verifiedProofs,
            boolean allValid,
            List<ProofVerificationResult> proofResults
    ) {
        public VerificationResult {
            // The defensive copy makes the list immutable, and a null list or null element throws.
            proofResults = List.copyOf(proofResults);
        }

        /**
         * Whether no proof in the token carried DLEQ data.
         */
        public boolean hasNoDLEQ() {
            return proofsWithDLEQ == 0;
        }
    }

    /**
     * Result of verifying a single proof's DLEQ.
     */
    public record ProofVerificationResult(
            int index,
            int amount,
            String keysetId,
            boolean hasDLEQ,
            boolean valid,
            String errorMessage
    ) {
    }
}
