/*
 * Round-trips TokenEnvelope through TokenV4Codec. It checks the cashuB text form, each proof's
 * amount, C, secret and keyset id, and that DLEQ data survives when present and stays absent when
 * not. A second test checks that a text secret which is also valid base64 comes back unchanged,
 * and that encoding rejects a keyset id that is not hex.
 */
package xyz.lanlevio.wallet.core.token;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class TokenV4CodecTest {

    private final TokenV4Codec codec = new TokenV4Codec();

    @Test
    void roundTripsTwoProofs() throws Exception {
        String c = "0244538319de485d55bed3b29a642bee5879375ab9e7a620e11e48ba482421f3cf";
        // Filler values 0xaa, 0xbb and 0xcc, 32 bytes each, so every DLEQ field is distinct.
        TokenEnvelope.DLEQData dleq = new TokenEnvelope.DLEQData(
                Hex.decode("aa".repeat(32)), Hex.decode("bb".repeat(32)), Hex.decode("cc".repeat(32)));
        // The second proof has a JSON-array P2PK style secret and uses the constructor without
        // DLEQ, so hasDLEQ must be false after decoding.
        TokenEnvelope sent = new TokenEnvelope("http://localhost:3338", "sat", List.of(
                new TokenEnvelope.TokenProof(1, c, "acc12435e7b8484c3cf1850149218af90f716a52bf4a5ed347e48ecc13f77388"
                        .getBytes(StandardCharsets.UTF_8), "00340b0265ac0644", dleq),
                new TokenEnvelope.TokenProof(8, c, "[\"P2PK\",{\"nonce\":\"aa\",\"data\":\"02bb\"}]"
                        .getBytes(StandardCharsets.UTF_8), "00ffd48b8f5ecf80")));

        String token = codec.encode(sent);
        TokenEnvelope received = codec.decode(token);

        // cashuB is the version 4 token prefix.
        assertThat(token).startsWith("cashuB");
        assertThat(received.mintUrl()).isEqualTo("http://localhost:3338");
        assertThat(received.unit()).isEqualTo("sat");
        assertThat(received.proofs()).hasSize(2);
        for (int i = 0; i < 2; i++) {
            TokenEnvelope.TokenProof in = sent.proofs().get(i);
            TokenEnvelope.TokenProof out = received.proofs().get(i);
            assertThat(out.amount()).isEqualTo(in.amount());
            assertThat(out.cHex()).isEqualTo(c);
            // Secrets are byte arrays; AssertJ compares their contents, not their identity.
            assertThat(out.secret()).isEqualTo(in.secret());
            assertThat(out.keysetId()).isEqualTo(in.keysetId());
        }
        // Only r of the DLEQ data is compared here.
        assertThat(received.proofs().get(0).dleq().r()).isEqualTo(dleq.r());
        assertThat(received.proofs().get(1).hasDLEQ()).isFalse();
    }

    @Test
    void keepsTextSecretsThatLookLikeBase64AndRefusesNonHexKeysetIds() throws Exception {
        String c = "0244538319de485d55bed3b29a642bee5879375ab9e7a620e11e48ba482421f3cf";
        // Sixteen letters and digits also form valid base64 text; the codec must keep the secret
        // as text rather than decode it.
        byte[] secret = "plainTextSecret1".getBytes(StandardCharsets.UTF_8);
        TokenEnvelope sent = new TokenEnvelope("http://localhost:3338", "sat",
                List.of(new TokenEnvelope.TokenProof(2, c, secret, "00340b0265ac0644")));

        assertThat(codec.decode(codec.encode(sent)).proofs().get(0).secret()).isEqualTo(secret);
        // Encoding itself rejects a keyset id that is not hex, raising TokenDecodingException with
        // exactly this message.
        assertThatThrownBy(() -> codec.encode(new TokenEnvelope("http://localhost:3338", "sat",
                List.of(new TokenEnvelope.TokenProof(2, c, secret, "not-hex")))))
                .isInstanceOf(TokenDecodingException.class).hasMessage("token proof keyset id invalid");
    }
}
