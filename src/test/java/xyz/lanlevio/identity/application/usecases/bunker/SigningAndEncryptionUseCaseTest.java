/*
 * Checks that bunker-backed signing and encryption produce standard Nostr output. Two identities
 * are created in an in-process bunker, and an event is signed for one of them. The event's id and
 * signature are then recomputed and verified independently of the bunker. Messages are also
 * encrypted between the two keys with NIP-44 and NIP-04. tearDown closes the adapters in reverse
 * order of construction.
 */
package xyz.lanlevio.identity.application.usecases.bunker;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import nostr.crypto.schnorr.Schnorr;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import xyz.lanlevio.identity.api.ports.SigningPort;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.NostrEvent;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerConnectionManager;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerIdentityRepositoryAdapter;
import xyz.lanlevio.identity.infrastructure.bunker.BunkerSigningAdapter;
import xyz.lanlevio.nsecbunker.core.server.InProcessBunker;

class SigningAndEncryptionUseCaseTest {

    private static final HexFormat HEX = HexFormat.of();

    private final InProcessBunker bunker = InProcessBunker.start();
    private final BunkerConnectionManager connection =
        new BunkerConnectionManager(bunker.getPubkey(), "11".repeat(32), List.of("ws://127.0.0.1:7777"));
    private final BunkerIdentityRepositoryAdapter repository = new BunkerIdentityRepositoryAdapter(connection);
    private final BunkerSigningAdapter signing = new BunkerSigningAdapter("22".repeat(32));

    @AfterEach
    void tearDown() {
        signing.close();
        repository.close();
        connection.close();
        bunker.stop();
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void signsEventAndEncryptsBetweenTwoKeys() {
        CreateBunkerIdentityUseCase create = new CreateBunkerIdentityUseCase(connection, repository);
        BunkerIdentity alice = create.execute("alice").join();
        BunkerIdentity bob = create.execute("bob").join();

        // The content holds a quote and a newline, so the id check also covers JSON escaping in
        // the serialization.
        NostrEvent event = new NostrEvent(1, "hello \"nostr\"\n", List.of(new NostrEvent.Tag("p", bob.getId())), 1700000000L);
        SigningPort.SignedEventResult signed = new SignEventWithBunkerUseCase(signing, repository).execute("alice", event).join();
        // Expected NIP-01 serialization: 0, the signer's pubkey, created_at, kind, tags, then the
        // content with its quote and newline escaped; the event id must be the lowercase hex
        // SHA-256 of this string.
        String nip01 = "[0,\"" + alice.getId() + "\",1700000000,1,[[\"p\",\"" + bob.getId() + "\"]],\"hello \\\"nostr\\\"\\n\"]";
        assertThat(signed.eventId()).isEqualTo(HEX.formatHex(sha256(nip01)));
        // The identity id is used as the x-only public key here, so the BIP-340 signature over the
        // id bytes is verified with it.
        assertThat(Schnorr.verify(HEX.parseHex(signed.eventId()), HEX.parseHex(alice.getId()), HEX.parseHex(signed.signature())))
            .isTrue();

        EncryptMessageUseCase encrypt = new EncryptMessageUseCase(signing, repository);
        DecryptMessageUseCase decrypt = new DecryptMessageUseCase(signing, repository);
        // Bob decrypts with Alice's public key, the other side of the same key pair used to
        // encrypt.
        String nip44 = encrypt.encryptNip44("alice", bob.getId(), "secret").join();
        assertThat(decrypt.decryptNip44("bob", alice.getId(), nip44).join()).isEqualTo("secret");
        String nip04 = encrypt.encryptNip04("alice", bob.getId(), "legacy").join();
        // NIP-04 output has the form ciphertext?iv=IV, and decryptAuto is given it without being
        // told which scheme was used.
        assertThat(nip04).contains("?iv=");
        assertThat(decrypt.decryptAuto("bob", alice.getId(), nip04).join()).isEqualTo("legacy");

        // A key name with no identity in the bunker fails with a "not found" message.
        assertThatThrownBy(() -> encrypt.encryptNip44("carol", bob.getId(), "x").join())
            .hasMessageContaining("not found");
    }
}
