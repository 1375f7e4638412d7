/*
 * Encrypts with secret key 1 to the public key of 2 and checks the NIP-04 "<base64>?iv=<base64>"
 * shape. It then decrypts with secret key 2 and the public key of 1, which yield the same ECDH
 * secret, so the text with its non-ASCII check mark must come back unchanged.
 */
package xyz.lanlevio.wallet.infra.nip04;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class DmCryptoNip04Test {

    private static final String SEC1 = "0000000000000000000000000000000000000000000000000000000000000001";
    private static final String SEC2 = "0000000000000000000000000000000000000000000000000000000000000002";
    /** x-only public keys of the secret keys 1 and 2 (G and 2G). */
    private static final String PUB1 = "79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798";
    private static final String PUB2 = "c6047f9441ed7d6d3045406e95c07cd85c778e4b8cef3ca7abac09b95c709ee5";

    private final DmCryptoNip04 crypto = new DmCryptoNip04();

    @Test
    void roundTripBetweenTwoKeysInNip04Format() {
        String payload = crypto.encrypt(SEC1, PUB2, "hello ✓");

        // 22 base64 characters plus "==" encode 16 bytes, one AES block of IV.
        assertThat(payload).matches("[A-Za-z0-9+/]+=*\\?iv=[A-Za-z0-9+/]{22}==");
        assertThat(crypto.decrypt(SEC2, PUB1, payload)).isEqualTo("hello ✓");
    }
}
