/*
 * Runs DmCryptoNip44 with the secret keys 1 and 2. It checks a round trip between them, decryption
 * of a published NIP-44 v2 vector, and that a payload changed in one base64 character is refused
 * with IllegalArgumentException.
 */
package xyz.lanlevio.wallet.infra.nip44;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class DmCryptoNip44Test {

    private static final String SEC1 = "0000000000000000000000000000000000000000000000000000000000000001";
    private static final String SEC2 = "0000000000000000000000000000000000000000000000000000000000000002";
    /** x-only public keys of the secret keys 1 and 2 (G and 2G). */
    private static final String PUB1 = "79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798";
    private static final String PUB2 = "c6047f9441ed7d6d3045406e95c07cd85c778e4b8cef3ca7abac09b95c709ee5";
    /** NIP-44 v2 published vector: sec1 = 1, sec2 = 2, nonce = 1, plaintext "a". */
    private static final String VECTOR = "AgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABee0G5VSK0/9YypIObAtDKfYEAjD35uVkHyB0F4DwrcNaCXlCWZKaArsGrY6M9wnuTMxWfp1RTN9Xga8no+kF5Vsb";

    private final DmCryptoNip44 crypto = new DmCryptoNip44();

    @Test
    void roundTripBetweenTwoKeys() {
        // The text is 310 UTF-8 bytes ("hello " 6, the check mark 3, the space 1, then 300).
        // NIP-44 pads that to 320 in 64-byte chunks, so more than the 32-byte minimum padding is
        // covered.
        String payload = crypto.encrypt(SEC1, PUB2, "hello ✓ " + "x".repeat(300));

        assertThat(crypto.decrypt(SEC2, PUB1, payload)).isEqualTo("hello ✓ " + "x".repeat(300));
    }

    @Test
    void decryptsThePublishedVector() {
        assertThat(crypto.decrypt(SEC2, PUB1, VECTOR)).isEqualTo("a");
    }

    @Test
    void tamperedPayloadFailsTheMac() {
        // Character 60 holds the top 6 bits of decoded byte 45, past the 1-byte version and
        // 32-byte nonce, so ciphertext changes. Picking 'B' when it already is 'A' makes sure the
        // character really differs.
        char flipped = VECTOR.charAt(60) == 'A' ? 'B' : 'A';
        String tampered = VECTOR.substring(0, 60) + flipped + VECTOR.substring(61);

        assertThatThrownBy(() -> crypto.decrypt(SEC2, PUB1, tampered)).isInstanceOf(IllegalArgumentException.class);
    }
}
