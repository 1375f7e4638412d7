package xyz.lanlevio.wallet.cli.mnemonic;

import lombok.extern.slf4j.Slf4j;

import xyz.lanlevio.bips.bip39.Bip39;
import xyz.lanlevio.bips.bip39.MnemonicValidator;
import xyz.lanlevio.wallet.core.crypto.AesMnemonicEncryption;
import xyz.lanlevio.wallet.core.state.WalletState;

/**
 * Service for managing mnemonic storage and retrieval with deterministic keys.
 * <p>
 * <b>Input:</b> Wallet state, mnemonic phrase, passphrase<br>
 * <b>Output:</b> Updated wallet state with encrypted mnemonic, or decrypted mnemonic<br>
 * <b>Responsibility:</b> Handles mnemonic encryption/decryption and validation for wallet state<br>
 * <b>Collaborators:</b> {@link AesMnemonicEncryption}, {@link Bip39}, {@link MnemonicValidator},
 * {@link WalletState}
 * </p>
 * <p>
 * This service manages the lifecycle of encrypted mnemonics in wallet state. It provides
 * validation, encryption, and decryption operations.
 * </p>
 * <p>
 * <b>Thread-safety:</b> Thread-safe (stateless operations)
 * </p>
 *
 * @see AesMnemonicEncryption for encryption implementation
 * @see WalletState for immutable state container
 * @see Bip39 for mnemonic validation
 */
@Slf4j
public class MnemonicStorageService {

    /**
     * Stores an encrypted mnemonic in the wallet state.
     * <p>
     * Validates the mnemonic according to BIP39 standards, encrypts it with
     * the provided passphrase, and returns an updated wallet
     * state containing the encrypted mnemonic.
     * </p>
     * <p>
     * <b>Security:</b> The unencrypted mnemonic is never stored or logged.
     * Only the encrypted ciphertext is kept in the state.
     * </p>
     *
     * @param currentState the current wallet state (must not be null)
     * @param mnemonic the BIP39 mnemonic phrase (must not be null or empty)
     * @param passphrase the encryption passphrase (must not be null)
     * @return updated wallet state with encrypted mnemonic
     * @throws IllegalArgumentException if parameters are invalid
     * @throws MnemonicValidationException if mnemonic validation fails
     * @throws MnemonicStorageException if encryption or storage fails
     */
    public WalletState storeMnemonic(WalletState currentState, String mnemonic, String passphrase) {
        if (currentState == null) {
            throw new IllegalArgumentException("Wallet state cannot be null. " +
                    "Suggestion: Initialize wallet state first.");
        }

        // A mnemonic of only spaces or tabs is rejected here, before normalization could turn it
        // into an empty string for validation.
        if (mnemonic == null || mnemonic.trim().isEmpty()) {
            throw new IllegalArgumentException("Mnemonic cannot be null or empty. " +
                    "Suggestion: Provide a valid BIP39 mnemonic phrase.");
        }

        // An empty passphrase is allowed; only null is refused, so callers with no passphrase pass
        // "".
        if (passphrase == null) {
            throw new IllegalArgumentException("Passphrase cannot be null. " +
                    "Suggestion: Provide a passphrase (use empty string if none).");
        }

        // Everything from normalization to the state update shares one try, so any unexpected
        // failure surfaces as MnemonicStorageException.
        try {
            // Normalize mnemonic (trim and normalize whitespace)
            String normalizedMnemonic = mnemonic.trim().replaceAll("\\s+", " ");

            // Validate BIP39 mnemonic
            MnemonicValidator.ValidationResult validation = Bip39.validateMnemonic(normalizedMnemonic);
            // Validation runs on the normalized form, so a phrase with line breaks or doubled
            // spaces still passes, and that same form is what gets encrypted.
            if (!validation.isValid()) {
                // Only the validator's message is logged, never the phrase itself.
                log.error("mnemonic_validation_failed error={}", validation.getErrorMessage());
                throw new MnemonicValidationException(
                        "Invalid BIP39 mnemonic: " + validation.getErrorMessage() + ". " +
                                "Suggestion: Verify the mnemonic was copied correctly.");
            }

            // Encrypt mnemonic with the passphrase
            String encryptedMnemonic = AesMnemonicEncryption.encrypt(normalizedMnemonic, passphrase);

            // The log line carries a fixed flag and no part of the mnemonic or ciphertext.
            log.info("mnemonic_stored deterministic_mode=true");

            // Return updated wallet state with encrypted mnemonic
            return currentState.withEncryptedMnemonic(encryptedMnemonic);

        } catch (MnemonicValidationException e) {
            // Rethrown as is so the generic handler below does not wrap validation failures into
            // MnemonicStorageException.
            throw e;
        } catch (Exception e) {
            // The cause is logged with its stack trace; the message may carry whatever the
            // encryption layer put in it.
            log.error("mnemonic_storage_failed error={}", e.getMessage(), e);
            throw new MnemonicStorageException(
                    "Failed to store mnemonic: " + e.getMessage() + ". " +
                            "Suggestion: Verify the mnemonic and passphrase, then try again.",
                    e);
        }
    }

    /**
     * Retrieves and decrypts the mnemonic from wallet state.
     * <p>
     * Attempts to decrypt the encrypted mnemonic using the provided passphrase.
     * Returns null if no encrypted mnemonic is stored.
     * </p>
     * <p>
     * <b>Security:</b> The decrypted mnemonic is only returned in memory for immediate
     * use. It should be cleared from memory as soon as possible after use.
     * </p>
     *
     * @param currentState the current wallet state (must not be null)
     * @param passphrase the decryption passphrase (must not be null)
     * @return the decrypted mnemonic phrase, or null if not stored
     * @throws IllegalArgumentException if parameters are invalid
     * @throws MnemonicRetrievalException if decryption fails
     */
    public String retrieveMnemonic(WalletState currentState, String passphrase) {
        if (currentState == null) {
            throw new IllegalArgumentException("Wallet state cannot be null. " +
                    "Suggestion: Initialize wallet state first.");
        }

        if (passphrase == null) {
            throw new IllegalArgumentException("Passphrase cannot be null. " +
                    "Suggestion: Provide the passphrase used during storage.");
        }

        // No stored mnemonic is a normal outcome and yields null rather than an exception, so
        // callers must null-check.
        if (!currentState.hasMnemonic()) {
            log.debug("mnemonic_retrieval_failed reason=no_mnemonic_stored");
            return null;
        }

        try {
            // Decrypt mnemonic with the passphrase
            String mnemonic = AesMnemonicEncryption.decrypt(
                    currentState.encryptedMnemonic(),
                    passphrase
            );

            // Logs success only; the decrypted phrase is returned to the caller and never logged.
            log.info("mnemonic_retrieved successfully=true");

            return mnemonic;

        } catch (AesMnemonicEncryption.MnemonicDecryptionException e) {
            // Log at WARN level - this is likely a user error (wrong passphrase)
            log.warn("mnemonic_retrieval_failed reason=decryption_failed");

            // A wrong passphrase and corrupted ciphertext cannot be told apart here, so both map
            // to one message and the cause is kept for diagnosis.
            throw new MnemonicRetrievalException(
                    "Failed to retrieve mnemonic: incorrect passphrase or data corruption. " +
                            "Suggestion: Verify the passphrase is correct.",
                    e);

        } catch (Exception e) {
            // Any other failure is logged at ERROR with its trace, unlike the WARN above, because
            // it points at the state, not user input.
            log.error("mnemonic_retrieval_failed error={}", e.getMessage(), e);
            throw new MnemonicRetrievalException(
                    "Failed to retrieve mnemonic: " + e.getMessage() + ". " +
                            "Suggestion: Verify wallet state integrity.",
                    e);
        }
    }

    /**
     * Checks if the wallet state has a stored mnemonic.
     *
     * @param currentState the current wallet state (must not be null)
     * @return true if mnemonic is stored, false otherwise
     * @throws IllegalArgumentException if currentState is null
     */
    public boolean hasMnemonic(WalletState currentState) {
        if (currentState == null) {
            throw new IllegalArgumentException("Wallet state cannot be null. " +
                    "Suggestion: Initialize wallet state first.");
        }

        // Delegates to the state; this service keeps no state of its own.
        return currentState.hasMnemonic();
    }

    /**
     * Checks if the wallet state uses deterministic mode.
     *
     * @param currentState the current wallet state (must not be null)
     * @return true if wallet is in deterministic mode, false otherwise
     * @throws IllegalArgumentException if currentState is null
     */
    public boolean isDeterministic(WalletState currentState) {
        if (currentState == null) {
            throw new IllegalArgumentException("Wallet state cannot be null. " +
                    "Suggestion: Initialize wallet state first.");
        }

        // Mode comes from the state alone, not from whether a mnemonic is stored.
        return currentState.isDeterministic();
    }

    /**
     * Exception thrown when mnemonic validation fails.
     */
    public static class MnemonicValidationException extends RuntimeException {
        /**
         * Constructs a new MnemonicValidationException with the specified detail message.
         *
         * @param message the detail message
         */
        public MnemonicValidationException(String message) {
            super(message);
        }
    }

    /**
     * Exception thrown when mnemonic storage fails.
     */
    public static class MnemonicStorageException extends RuntimeException {
        /**
         * Constructs a new MnemonicStorageException with the specified detail message and cause.
         *
         * @param message the detail message
         * @param cause the cause of this exception
         */
        public MnemonicStorageException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Exception thrown when mnemonic retrieval fails.
     */
    public static class MnemonicRetrievalException extends RuntimeException {
        /**
         * Constructs a new MnemonicRetrievalException with the specified detail message and cause.
         *
         * @param message the detail message
         * @param cause the cause of this exception
         */
        public MnemonicRetrievalException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
