/*
 * Decides at startup whether the wallet runs encrypted, reading the stored encryption state first
 * and then the supplied passphrase. An encrypted wallet needs the passphrase to unlock. An
 * unencrypted wallet has encryption enabled when a passphrase is given, and otherwise starts in
 * plaintext unless requirePassphrase forbids it. initialize returns true only when it has just
 * enabled encryption.
 */
package xyz.lanlevio.wallet.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.security.EncryptionException;
import xyz.lanlevio.wallet.core.security.EncryptionService;

public class EncryptionBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(EncryptionBootstrap.class);

    private final EncryptionService encryptionService;
    private final boolean requirePassphrase;

    /**
     * Defaults to allowing an unencrypted start.
     */
    public EncryptionBootstrap(EncryptionService encryptionService) {
        this(encryptionService, false);
    }

    public EncryptionBootstrap(EncryptionService encryptionService, boolean requirePassphrase) {
        this.encryptionService = encryptionService;
        this.requirePassphrase = requirePassphrase;
    }

    public boolean initialize(String passphrase) {
        // load runs first so that isEnabled reflects the stored state.
        encryptionService.load();
        // A null passphrase and an empty one both count as no passphrase.
        boolean havePassphrase = passphrase != null && !passphrase.isEmpty();

        if (encryptionService.isEnabled()) {
            if (!havePassphrase) {
                throw new RuntimeException("WALLET_PASSPHRASE required to unlock encrypted wallet");
            }
            try {
                encryptionService.unlock(passphrase);
                // false here means encryption was already on, so nothing was newly enabled.
                return false;
            } catch (EncryptionException e) {
                throw new RuntimeException("Failed to unlock wallet", e);
            }
        }

        if (havePassphrase) {
            try {
                encryptionService.initializeAndStore(passphrase);
            } catch (EncryptionException e) {
                throw new RuntimeException("Failed to enable wallet encryption", e);
            }
            LOGGER.info("wallet_encryption enabled=true reason=passphrase_supplied_on_unencrypted_wallet");
            return true;
        }

        if (requirePassphrase) {
            throw new RuntimeException("WALLET_PASSPHRASE required: refusing to start with an unencrypted wallet");
        }

        LOGGER.warn("wallet_encryption enabled=false reason=no_passphrase consequence=proof_secrets_and_blinding_factors_are_stored_in_plaintext remedy=set_WALLET_PASSPHRASE");
        return false;
    }
}
