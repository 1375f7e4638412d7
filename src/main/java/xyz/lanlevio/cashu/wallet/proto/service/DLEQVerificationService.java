package xyz.lanlevio.cashu.wallet.proto.service;

import xyz.lanlevio.cashu.common.BlindSignature;
import xyz.lanlevio.cashu.common.DLEQProof;
import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.PublicKey;
import xyz.lanlevio.cashu.common.Secret;

/**
 * Service for DLEQ proof verification operations.
 * Enables verification of DLEQ (Discrete Log Equality) proofs from mints
 * to ensure unlinkability is maintained.
 */
public interface DLEQVerificationService {

    /**
     * Verifies a DLEQ proof from a blind signature.
     * This proves that the mint used the same private key (k)
     * for both signing the blinded message and computing its public key K = k*G.
     *
     * @param blindSignature The blind signature with DLEQ proof
     * @param mintPublicKey The mint's public key K for the signing key
     * @param blindedMessage The blinded message that was signed
     * @return true if DLEQ proof is valid, false otherwise
     */
    boolean verifyBlindSignature(BlindSignature blindSignature,
                                  PublicKey mintPublicKey,
                                  PublicKey blindedMessage);

    /**
     * Verifies a DLEQ proof for a proof's blind signature.
     *
     * @param proof The proof with optional DLEQ proof
     * @param mintPublicKey The mint's public key for the proof
     * @return true if DLEQ verification passes or no DLEQ proof present, false on verification failure
     */
    <T extends Secret> boolean verifyProof(Proof<T> proof, PublicKey mintPublicKey);

    /**
     * Adds a DLEQ proof to an existing proof.
     *
     * @param proof The proof to add DLEQ to
     * @param blindingFactor The blinding factor used during blinding
     * @param dleqProof The DLEQ proof from the mint
     * @return A new proof instance with the DLEQ proof attached
     */
    <T extends Secret> Proof<T> addDLEQToProof(Proof<T> proof, byte[] blindingFactor, DLEQProof dleqProof);
}
