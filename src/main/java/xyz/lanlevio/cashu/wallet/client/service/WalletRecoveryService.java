package xyz.lanlevio.cashu.wallet.client.service;

import java.util.List;

import lombok.NonNull;

import xyz.lanlevio.cashu.common.DeterministicSecret;
import xyz.lanlevio.cashu.common.KeySet;
import xyz.lanlevio.cashu.common.KeysetId;
import xyz.lanlevio.cashu.common.Proof;

/**
 * Recovers a wallet's proofs from its BIP39 mnemonic (NUT-13): the secrets and blinding factors
 * are derived again, and the mint is asked (NUT-09) which of the resulting outputs it signed.
 */
public interface WalletRecoveryService {

    /**
     * Recover the proofs of the given keysets.
     *
     * @param mnemonic The BIP39 mnemonic phrase
     * @param passphrase The BIP39 passphrase, empty or null if none
     * @param keysetIds Keyset IDs to recover
     * @param keysets Keysets with the mint's public keys, used to unblind the signatures
     * @return The recovered proofs, keyset by keyset in derivation order
     */
    List<Proof<DeterministicSecret>> recover(
            @NonNull String mnemonic,
            String passphrase,
            @NonNull List<KeysetId> keysetIds,
            @NonNull List<KeySet> keysets);
}
