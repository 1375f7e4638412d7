// Stand-in for the xyz.lanlevio.bips library type Bip39: generates and validates English BIP-39
// phrases by handing on to bitcoinj's MnemonicCode.
package xyz.lanlevio.bips.bip39;

import java.security.SecureRandom;

import org.bitcoinj.crypto.MnemonicCode;
import org.bitcoinj.crypto.MnemonicException;

public final class Bip39 {

    private static final SecureRandom RNG = new SecureRandom();

    private Bip39() {
    }

    /**
     * Generates a random phrase of the given word count (12, 15, 18, 21 or 24): 11 bits per word,
     * of which entropy is wordCount * 32 / 3 bits and the rest checksum.
     *
     * @throws IllegalArgumentException for any other word count
     */
    public static String generateMnemonic(int wordCount) {
        if (wordCount < 12 || wordCount > 24 || wordCount % 3 != 0) {
            throw new IllegalArgumentException("word count must be 12, 15, 18, 21 or 24, got " + wordCount);
        }
        byte[] entropy = new byte[wordCount * 4 / 3];
        RNG.nextBytes(entropy);
        try {
            return String.join(" ", MnemonicCode.INSTANCE.toMnemonic(entropy));
        } catch (MnemonicException.MnemonicLengthException e) {
            throw new IllegalArgumentException("invalid entropy length " + entropy.length, e);
        }
    }

    /** Validates a space-separated English BIP-39 phrase. */
    public static MnemonicValidator.ValidationResult validateMnemonic(String mnemonic) {
        return MnemonicValidator.validate(mnemonic);
    }
}
