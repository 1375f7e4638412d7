package xyz.lanlevio.wallet.core;

import xyz.lanlevio.cashu.common.Witness;

/**
 * Supplies a NUT-11 witness for a locked proof.
 *
 * <p>The signer is handed the pubkey the proof is locked to and returns the
 * {@link Witness} to attach to inputs locked to it.
 */
@FunctionalInterface
public interface WitnessSigner {

    /**
     * Returns the NUT-11 witness to attach to inputs locked to the given pubkey.
     */
    Witness signFor(String pubkey);
}
