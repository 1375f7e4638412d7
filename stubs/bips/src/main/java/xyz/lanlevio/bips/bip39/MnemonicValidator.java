// Stand-in for the xyz.lanlevio.bips library type MnemonicValidator: checks a BIP-39 phrase
// (word count, English word list, checksum) by handing on to bitcoinj's MnemonicCode.
package xyz.lanlevio.bips.bip39;

import java.util.Arrays;
import java.util.List;

import org.bitcoinj.crypto.MnemonicCode;
import org.bitcoinj.crypto.MnemonicException;

public final class MnemonicValidator {

    private MnemonicValidator() {
    }

    /** Validates a space-separated English BIP-39 phrase. */
    public static ValidationResult validate(String mnemonic) {
        if (mnemonic == null || mnemonic.isBlank()) {
            return ValidationResult.invalid("mnemonic is empty");
        }
        List<String> words = Arrays.asList(mnemonic.trim().split("\\s+"));
        int count = words.size();
        if (count < 12 || count > 24 || count % 3 != 0) {
            return ValidationResult.invalid("word count must be 12, 15, 18, 21 or 24, got " + count);
        }
        try {
            MnemonicCode.INSTANCE.check(words);
            return ValidationResult.valid();
        } catch (MnemonicException.MnemonicWordException e) {
            return ValidationResult.invalid("unknown word: " + e.badWord);
        } catch (MnemonicException.MnemonicChecksumException e) {
            return ValidationResult.invalid("checksum mismatch");
        } catch (MnemonicException e) {
            return ValidationResult.invalid("invalid mnemonic length");
        }
    }

    /** Outcome of a validation: valid, or invalid with a message. */
    public static final class ValidationResult {
        private final boolean valid;
        private final String errorMessage;

        private ValidationResult(boolean valid, String errorMessage) {
            this.valid = valid;
            this.errorMessage = errorMessage;
        }

        static ValidationResult valid() {
            return new ValidationResult(true, null);
        }

        static ValidationResult invalid(String errorMessage) {
            return new ValidationResult(false, errorMessage);
        }

        public boolean isValid() {
            return valid;
        }

        /** The reason the phrase is invalid, or null when it is valid. */
        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
