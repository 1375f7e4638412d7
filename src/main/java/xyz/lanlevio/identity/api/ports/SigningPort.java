package xyz.lanlevio.identity.api.ports;

import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.NostrEvent;

/**
 * Port for signing and encryption with a bunker identity (NIP-46 remote signing).
 *
 * <p>Public keys are passed as 64-character hex strings.
 */
public interface SigningPort {

    /**
     * Signs an event with the identity's key (NIP-01).
     */
    CompletableFuture<SignedEventResult> signEvent(BunkerIdentity identity, NostrEvent event);

    /**
     * NIP-04 and NIP-44 use different encryption formats, so a ciphertext must be decrypted with
     * the method of the scheme that produced it.
     */
    CompletableFuture<String> nip04Encrypt(BunkerIdentity identity, String recipientPubkey, String plaintext);

    CompletableFuture<String> nip04Decrypt(BunkerIdentity identity, String senderPubkey, String ciphertext);

    CompletableFuture<String> nip44Encrypt(BunkerIdentity identity, String recipientPubkey, String plaintext);

    CompletableFuture<String> nip44Decrypt(BunkerIdentity identity, String senderPubkey, String ciphertext);

    /**
     * Asks the signer for the identity's public key.
     *
     * @return a future with the public key in hex
     */
    CompletableFuture<String> getPublicKey(BunkerIdentity identity);

    /**
     * Pings the signer on behalf of this identity, separately from the ping on the bunker
     * connection port.
     */
    CompletableFuture<String> ping(BunkerIdentity identity);

    /**
     * Result of signing an event.
     *
     * @param eventId   the NIP-01 event ID (hex)
     * @param signature the Schnorr signature (hex)
     */
    record SignedEventResult(String eventId, String signature) {
    }
}
