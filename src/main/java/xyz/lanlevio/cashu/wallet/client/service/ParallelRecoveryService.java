package xyz.lanlevio.cashu.wallet.client.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import lombok.NonNull;

import org.bitcoinj.crypto.DeterministicKey;

import xyz.lanlevio.cashu.common.DeterministicSecret;
import xyz.lanlevio.cashu.common.KeySet;
import xyz.lanlevio.cashu.common.KeysetId;
import xyz.lanlevio.cashu.common.Proof;

/**
 * Extended recovery service interface with parallel processing capabilities.
 * Supports concurrent recovery of multiple keysets.
 *
 */
public interface ParallelRecoveryService extends WalletRecoveryService {

    /**
     * Recover using parallel processing strategy.
     *
     * @param mintUrl The mint URL to recover from
     * @param mnemonic The BIP39 mnemonic phrase
     * @param keysetIds List of keyset IDs to recover
     * @param keysets List of keysets for batch restore
     * @param executor Thread pool executor for parallel processing
     * @return CompletableFuture with recovery results
     */
    CompletableFuture<Map<KeysetId, List<Proof<DeterministicSecret>>>> recoverParallel(
            @NonNull String mintUrl,
            @NonNull String mnemonic,
            @NonNull List<KeysetId> keysetIds,
            @NonNull List<KeySet> keysets,
            @NonNull ExecutorService executor);

    /**
     * Recover using parallel processing with pre-derived seed.
     *
     * @param seed Pre-derived seed for deterministic key generation
     * @param keysetIds List of keyset IDs to recover
     * @param keysets List of keysets for batch restore
     * @param executor Thread pool executor for parallel processing
     * @return CompletableFuture with recovery results
     */
    CompletableFuture<Map<KeysetId, List<Proof<DeterministicSecret>>>> recoverParallel(
            @NonNull DeterministicKey seed,
            @NonNull List<KeysetId> keysetIds,
            @NonNull List<KeySet> keysets,
            @NonNull ExecutorService executor);

    /**
     * Recover a single keyset asynchronously.
     *
     * @param seed Pre-derived seed for deterministic key generation
     * @param keysetId The keyset ID to recover
     * @param keySet The keyset for batch restore
     * @param startCounter Starting counter position
     * @param executor Thread pool executor for parallel processing
     * @return CompletableFuture with recovered proofs
     */
    CompletableFuture<List<Proof<DeterministicSecret>>> recoverKeysetAsync(
            @NonNull DeterministicKey seed,
            @NonNull KeysetId keysetId,
            @NonNull KeySet keySet,
            int startCounter,
            @NonNull ExecutorService executor);

    /**
     * Recover a single keyset with counter range, asynchronously.
     *
     * @param seed Pre-derived seed for deterministic key generation
     * @param keysetId The keyset ID to recover
     * @param keySet The keyset for batch restore
     * @param startCounter Starting counter position
     * @param endCounter Ending counter position
     * @param executor Thread pool executor for parallel processing
     * @return CompletableFuture with recovered proofs
     */
    CompletableFuture<List<Proof<DeterministicSecret>>> recoverKeysetAsync(
            @NonNull DeterministicKey seed,
            @NonNull KeysetId keysetId,
            @NonNull KeySet keySet,
            int startCounter,
            int endCounter,
            @NonNull ExecutorService executor);
}
