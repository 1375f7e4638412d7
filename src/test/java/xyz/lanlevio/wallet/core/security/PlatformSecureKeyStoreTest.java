/*
 * Checks that a secret stored under an alias by one PlatformSecureKeyStore is loaded back byte for
 * byte by a second store opened on the same directory with the same password, so the value
 * outlives the instance that wrote it.
 */
package xyz.lanlevio.wallet.core.security;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlatformSecureKeyStoreTest {

    @TempDir
    Path home;

    @Test
    void storesASecretThatAFreshStoreLoadsBack() {
        byte[] secret = {1, 2, 3, 4, 5};
        new PlatformSecureKeyStore(home, "pw".toCharArray()).store("wallet-signing-key", secret);

        assertThat(new PlatformSecureKeyStore(home, "pw".toCharArray()).load("wallet-signing-key"))
                .hasValueSatisfying(loaded -> assertThat(loaded).containsExactly(secret));
    }
}
