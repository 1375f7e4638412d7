/*
 * Checks that passphrase-based mnemonic encryption round-trips, gives a different ciphertext on
 * each call with the same input, and reports both a wrong passphrase and unreadable input as
 * MnemonicDecryptionException.
 */
package xyz.lanlevio.wallet.core.crypto;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class AesMnemonicEncryptionTest {

    private static final String MNEMONIC =
            "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";

    @Test
    void roundTripsAndSaltsEveryEncryption() throws Exception {
        String first = AesMnemonicEncryption.encrypt(MNEMONIC, "correct horse");
        // The same mnemonic and passphrase go in twice, so any difference between the two outputs
        // must come from something that varies per call.
        String second = AesMnemonicEncryption.encrypt(MNEMONIC, "correct horse");

        // Neither ciphertext may hold a mnemonic word in readable form.
        assertThat(first).isNotEqualTo(second).doesNotContain("abandon");
        assertThat(AesMnemonicEncryption.decrypt(first, "correct horse")).isEqualTo(MNEMONIC);
        // An empty passphrase is allowed by MnemonicStorageService.
        assertThat(AesMnemonicEncryption.decrypt(AesMnemonicEncryption.encrypt(MNEMONIC, ""), "")).isEqualTo(MNEMONIC);
    }

    @Test
    void wrongPassphraseOrDamagedDataFails() {
        String encrypted = AesMnemonicEncryption.encrypt(MNEMONIC, "correct horse");

        // A wrong passphrase must fail with the module's own exception type, not with a cipher or
        // padding error.
        assertThatThrownBy(() -> AesMnemonicEncryption.decrypt(encrypted, "battery staple"))
                .isInstanceOf(AesMnemonicEncryption.MnemonicDecryptionException.class);
        // Input that cannot even be decoded must raise the same exception type as a wrong
        // passphrase.
        assertThatThrownBy(() -> AesMnemonicEncryption.decrypt("not base64!", "correct horse"))
                .isInstanceOf(AesMnemonicEncryption.MnemonicDecryptionException.class);
    }
}
