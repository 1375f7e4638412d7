package xyz.lanlevio.cashu.wallet.proto.service;

import java.util.List;

import lombok.NonNull;

import xyz.lanlevio.cashu.common.DeterministicSecret;
import xyz.lanlevio.cashu.common.KeySet;
import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.entities.rest.PostRestoreResponse;

/**
 * Service for recovering and validating proofs during wallet recovery.
 * Handles unblinding, filtering, and state verification.
 *
 */
public interface ProofRecoveryService {

    /**
     * Unblind signatures and create proofs from a restore response.
     *
     * @param response The response from the mint containing signatures
     * @param secrets The secrets used in the recovery request
     * @param blindingFactors The blinding factors corresponding to secrets
     * @param keySet The keyset information for verification
     * @return List of unblinded and validated proofs
     */
    List<Proof<DeterministicSecret>> unblindAndCreateProofs(
            @NonNull PostRestoreResponse response,
            @NonNull List<DeterministicSecret> secrets,
            @NonNull List<byte[]> blindingFactors,
            @NonNull KeySet keySet);

    /**
     * Filter a list of proofs to only include unspent proofs.
     *
     * @param proofs The proofs to filter
     * @param mintUrl The mint URL for state checking
     * @return List of unspent proofs
     */
    List<Proof<DeterministicSecret>> filterUnspentProofs(
            @NonNull List<Proof<DeterministicSecret>> proofs,
            @NonNull String mintUrl);
}
