package xyz.lanlevio.wallet.core.dleq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.math.ec.ECPoint;

import xyz.lanlevio.cashu.common.PublicKey;
import xyz.lanlevio.cashu.crypto.DLEQUtils;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.token.TokenEnvelope;

/**
 * Service for verifying DLEQ (Discrete Log Equality) proofs on Cashu tokens.
 *
 * <p>This service implements token holder-side verification of DLEQ proofs as specified
 * in NUT-12. It verifies that a proof was correctly blinded by the mint using the
 * mint's keyset.</p>
 *
 * <h3>Verification Process</h3>
 * <ol>
 *   <li>Extract DLEQ proof data from the token proof</li>
 *   <li>Fetch the corresponding keyset from the mint using the keyset ID</li>
 *   <li>Look up the mint's public key for the proof's amount</li>
 *   <li>Decode the curve points (C and A) from hex to ECPoint</li>
 *   <li>Compute B = hash_to_curve(secret) locally</li>
 *   <li>Verify DLEQ proof: e == hash(R1, R2, A, C') where:
 *       <ul>
 *         <li>R1 = s*B - e*C</li>
 *         <li>R2 = s*G - e*A</li>
 *         <li>C' = C - r*A</li>
 *       </ul>
 *   </li>
 * </ol>
 *
 * <p>Verification requires the blinding factor (r); proofs with DLEQ data but without
 * the blinding factor are reported as not verified.</p>
 *
 * @see DLEQUtils
 */
@Slf4j
public class DLEQVerificationService {

    private final MintApi mintApi;

    // Cache of keysets by mint URL and keyset ID to avoid repeated mint calls
    private final Map<String, Map<Integer, byte[]>> keysetCache = new HashMap<>();

    /**
     * Creates a new DLEQVerificationService.
     *
     * @param mintApi the mint API for fetching keysets
     */
    public DLEQVerificationService(MintApi mintApi) {
        // The mint API is required because any keyset missing from the cache is fetched from the
        // mint.
        this.mintApi = Objects.requireNonNull(mintApi, "mintApi");
    }

    /**
     * Verification result for a token containing DLEQ proof information.
     *
     * @param totalProofs total number of proofs in the token
     * @param proofsWithDLEQ number of proofs that included DLEQ data
     * @param verifiedProofs number of proofs with verified DLEQ proofs
     * @param allValid true if all proofs with DLEQ are valid
     * @param proofResults detailed results for each proof
     */
    public record VerificationResult(
            int totalProofs,
            int proofsWithDLEQ,
            int verifiedProofs,
            boolean allValid,
            List<ProofVerificationResult> proofResults
    ) {
        public VerificationResult {
            // The list is copied so the result stays unchanged even if the caller's list is
            // modified later; a null list throws here.
            proofResults = List.copyOf(proofResults);
        }

        /**
         * Returns true if no proofs had DLEQ data.
         */
        public boolean hasNoDLEQ() {
            return proofsWithDLEQ == 0;
        }
    }

    /**
     * Verification result for a single proof.
     *
     * @param index proof index in the token
     * @param amount proof amount
     * @param keysetId keyset ID used for verification
     * @param hasDLEQ whether the proof included DLEQ data
     * @param valid whether the DLEQ verification passed (only meaningful if hasDLEQ is true)
     * @param errorMessage error message if verification failed
     */
    public record ProofVerificationResult(
            int index,
            int amount,
            String keysetId,
            boolean hasDLEQ,
            boolean valid,
            String errorMessage
    ) {}

    /**
     * Verifies all DLEQ proofs in a token envelope.
     *
     * <p>This method performs cryptographic verification of DLEQ proofs when the
     * necessary data is available. Verification includes:</p>
     * <ul>
     *   <li>Fetching the mint's keyset from the cache or the mint</li>
     *   <li>Looking up the mint's public key for the proof amount</li>
     *   <li>Computing C' = C - r*A using the blinding factor (r)</li>
     *   <li>Reconstructing R1 and R2 from the DLEQ proof</li>
     *   <li>Verifying the challenge hash matches the provided e value</li>
     * </ul>
     *
     * <p><b>Note:</b> Verification requires the blinding factor (r). Without it,
     * the proof is reported as not verified.</p>
     *
     * @param envelope the token envelope to verify
     * @return verification result with details for each proof
     */
    public VerificationResult verifyToken(TokenEnvelope envelope) {
        Objects.requireNonNull(envelope, "envelope");

        String mintUrl = envelope.mintUrl();

        List<ProofVerificationResult> results = new ArrayList<>();
        int totalProofs = envelope.proofs().size();
        int proofsWithDLEQ = 0;
        int verifiedProofs = 0;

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

        // A token with no DLEQ data at all counts as all valid, so callers should check hasNoDLEQ
        // to tell "nothing to verify" from "verified".
        boolean allValid = proofsWithDLEQ == 0 || verifiedProofs == proofsWithDLEQ;

        log.info("dleq_verification_completed mint_url={} total_proofs={} proofs_with_dleq={} verified={}",
                mintUrl, totalProofs, proofsWithDLEQ, verifiedProofs);

        return new VerificationResult(
                totalProofs,
                proofsWithDLEQ,
                verifiedProofs,
                allValid,
                results
        );
    }

    /**
     * Verifies a single proof's DLEQ proof with actual cryptographic validation.
     *
     * <p>This method performs full cryptographic verification per NUT-12 when the required
     * data is available:</p>
     * <ul>
     *   <li>Requires the mint's public key for the proof's amount (fetched from mint)</li>
     *   <li>Requires the blinding factor (r)</li>
     *   <li>Uses DLEQUtils to verify the DLEQ proof equation</li>
     * </ul>
     *
     * @param mintUrl the mint URL
     * @param proof the proof to verify
     * @param index proof index in the token
     * @return verification result with actual verification status
     */
    private ProofVerificationResult verifyProof(String mintUrl, TokenEnvelope.TokenProof proof, int index) {
        String keysetId = proof.keysetId();
        int amount = proof.amount();

        if (!proof.hasDLEQ()) {
            log.debug("dleq_verification_skipped proof_index={} reason=no_dleq_data", index);
            // Proofs without DLEQ data are marked valid but hasDLEQ=false, and verifyToken
            // excludes them from both counts.
            return new ProofVerificationResult(
                    index,
                    amount,
                    keysetId,
                    false,
                    true,  // Not applicable, so consider it "valid"
                    null
            );
        }

        TokenEnvelope.DLEQData dleq = proof.dleq();

        try {
            // Get the mint's public key for this amount from the keyset
            byte[] mintPubKeyBytes = getMintPublicKey(mintUrl, keysetId, amount);

            // A null key means the keyset could not be fetched, had no keys, or lacks this amount;
            // all three are reported with the same message.
            if (mintPubKeyBytes == null) {
                log.warn("dleq_verification_failed proof_index={} keyset={} reason=keyset_not_found", index, keysetId);
                return new ProofVerificationResult(
                        index,
                        amount,
                        keysetId,
                        true,
                        false,
                        "Cannot retrieve keyset " + keysetId + " from mint for DLEQ verification"
                );
            }

            // Check if we have the blinding factor
            if (!dleq.hasBlindingFactor()) {
                log.warn("dleq_verification_incomplete proof_index={} keyset={} reason=missing_blinding_factor", index, keysetId);
                return new ProofVerificationResult(
                        index,
                        amount,
                        keysetId,
                        true,
                        false,
                        "DLEQ proof present but blinding factor (r) missing for Carol verification"
                );
            }

            log.debug("dleq_verification proof_index={} keyset={} amount={} has_complete_dleq=true",
                    index, keysetId, amount);

            // Convert DLEQData bytes to hex strings for DLEQUtils
            String eHex = bytesToHex(dleq.e());
            String sHex = bytesToHex(dleq.s());
            String rHex = bytesToHex(dleq.r());

            // Decode the curve points C (proof signature) and A (mint public key)
            ECPoint C = decodePoint(hexToBytes(proof.cHex()));
            // A is the mint's public key for this proof's amount, which is why it is looked up by
            // amount above.
            ECPoint A = decodePoint(mintPubKeyBytes);

            // Get the secret as the message (B = hash_to_curve(secret) is computed internally)
            byte[] secret = proof.secret();

            // Perform DLEQ verification with the blinding factor:
            // recovers C' = C - r*A and verifies e == hash(R1, R2, A, C')
            boolean valid = DLEQUtils.verifyProofWithBlindingFactor(
                    eHex,
                    sHex,
                    rHex,
                    secret,
                    C,
                    A
            );

            if (valid) {
                log.debug("dleq_verification_passed proof_index={} keyset={} amount={}", index, keysetId, amount);
                return new ProofVerificationResult(
                        index,
                        amount,
                        keysetId,
                        true,
                        true,
                        null
                );
            } else {
                log.warn("dleq_verification_failed proof_index={} keyset={} amount={}", index, keysetId, amount);
                return new ProofVerificationResult(
                        index,
                        amount,
                        keysetId,
                        true,
                        false,
                        "DLEQ cryptographic verification failed - signature may be invalid"
                );
            }

        } catch (Exception e) {
            // Any exception, including a malformed point or hex string, becomes a failed result
            // for this proof only, so the other proofs in the token are still checked.
            log.error("dleq_verification_error proof_index={} keyset={} error={}", index, keysetId, e.getMessage(), e);
            return new ProofVerificationResult(
                    index,
                    amount,
                    keysetId,
                    true,
                    false,
                    "Verification error: " + e.getMessage()
            );
        }
    }

    /**
     * Gets the mint's public key for a specific amount from a keyset.
     * Uses caching to avoid repeated mint calls.
     *
     * @param mintUrl the mint URL
     * @param keysetId the keyset ID
     * @param amount the proof amount
     * @return public key bytes, or null if not found
     */
    private byte[] getMintPublicKey(String mintUrl, String keysetId, int amount) {
        // Check cache first
        String cacheKey = mintUrl + ":" + keysetId;
        // A plain HashMap is used without synchronization, so concurrent verifyToken calls on one
        // instance are not coordinated.
        Map<Integer, byte[]> keysetData = keysetCache.get(cacheKey);

        if (keysetData == null) {
            // Fetch from mint and cache
            try {
                var response = mintApi.keyset(mintUrl, keysetId);
                if (response != null && response.getKeySets() != null) {
                    // Use the first keyset that has keys
                    for (var keyset : response.getKeySets()) {
                        if (keyset.getKeys() != null) {
                            keysetData = new HashMap<>();
                            for (var entry : keyset.getKeys().getValues().entrySet()) {
                                PublicKey pk = entry.getValue();
                                keysetData.put(entry.getKey().intValue(), pk.toBytes());
                            }
                            keysetCache.put(cacheKey, keysetData);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                log.warn("dleq_keyset_fetch_failed mint_url={} keyset_id={} error={}", mintUrl, keysetId, e.getMessage());
                // A failed fetch is not cached, so later proofs for this keyset retry the mint.
                return null;
            }
        }

        if (keysetData == null) {
            return null;
        }

        // Returns null when the keyset has no key for this amount.
        return keysetData.get(amount);
    }

    /**
     * Decodes an encoded secp256k1 point.
     */
    private ECPoint decodePoint(byte[] compressedPoint) {
        ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec("secp256k1");
        // Accepts any SEC1 encoding the curve can decode, and throws on invalid bytes; normalize
        // gives affine coordinates.
        return spec.getCurve().decodePoint(compressedPoint).normalize();
    }

    /**
     * Converts a byte array to hex string.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Converts a hex string to byte array.
     */
    private byte[] hexToBytes(String hex) {
        int len = hex.length();
        // An odd-length string drops its last character from the array length, and the loop below
        // then reads past the end and throws, which verifyProof reports as an error.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Character.digit returns -1 for a non-hex character, so bad input produces wrong
            // bytes instead of an exception.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Clears the keyset cache, forcing fresh key retrieval.
     */
    public void clearCache() {
        // Clearing forces the next verification of each keyset to fetch from the mint, which picks
        // up rotated keys.
        keysetCache.clear();
    }
}
