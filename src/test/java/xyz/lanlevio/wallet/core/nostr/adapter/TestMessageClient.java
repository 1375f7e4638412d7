/*
 * Signs Nostr events locally for tests. The constructor resolves a Schnorr key pair from an
 * IdentityKey, sendSync turns a SignEventRequest into a signed GenericEvent and returns its id,
 * signature and public key in a SignEventResponse, and sendAsync runs sendSync on another thread.
 * Nothing is published to a relay.
 */
package xyz.lanlevio.wallet.core.nostr.adapter;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

import nostr.base.PrivateKey;
import nostr.base.PublicKey;
import nostr.base.Signature;
import nostr.crypto.schnorr.Schnorr;
import nostr.event.impl.GenericEvent;

import xyz.lanlevio.messaging.contracts.IdentityMessage;
import xyz.lanlevio.messaging.contracts.MessageClient;
import xyz.lanlevio.messaging.messages.SignEventRequest;
import xyz.lanlevio.messaging.messages.SignEventResponse;
import xyz.lanlevio.wallet.core.security.IdentityKey;

/**
 * Simple test implementation of MessageClient that signs events synchronously
 * (no relay publishing).
 */
public class TestMessageClient implements MessageClient {

    /**
     * Resolved once in the constructor and used for every signature; the public key is also set as
     * the event author, so both must come from the same pair.
     */
    private final PrivateKey nostrPrivateKey;
    private final PublicKey nostrPublicKey;
    private final SecureRandom random;

    public TestMessageClient(IdentityKey identityKey) {
        // Extract Nostr keys from IdentityKey metadata
        if (identityKey.getNostrPrivateKey() != null && identityKey.getNostrPublicKey() != null) {
            this.nostrPrivateKey = identityKey.getNostrPrivateKey();
            this.nostrPublicKey = identityKey.getNostrPublicKey();
        } else {
            // Fallback: take the raw 32-byte key from the end of the encoded private key
            var privateKeyBytes = identityKey.privateKey().getEncoded();
            // Without Nostr keys on the identity, the last 32 bytes of the encoded private key are
            // taken as the raw scalar, and the x-only public key is derived from it; an encoding
            // shorter than 32 bytes makes arraycopy throw.
            var rawPrivateKey = new byte[32];
            System.arraycopy(privateKeyBytes, privateKeyBytes.length - 32, rawPrivateKey, 0, 32);
            this.nostrPrivateKey = new PrivateKey(rawPrivateKey);
            byte[] publicKeyBytes = Schnorr.genPubKey(rawPrivateKey);
            this.nostrPublicKey = new PublicKey(publicKeyBytes);
        }
        this.random = new SecureRandom();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends IdentityMessage> T sendSync(IdentityMessage message, Class<T> responseType) {
        if (message instanceof SignEventRequest request) {
            try {
                // Only kind, content and createdAt come from the request; the public key is set
                // before update computes the id because the id covers the author.
                GenericEvent event = new GenericEvent();
                event.setKind(request.kind());
                event.setContent(request.content());
                event.setCreatedAt(request.createdAt());
                event.setPubKey(nostrPublicKey);

                // Compute event ID (NIP-01: SHA256 of serialized event)
                event.update();

                // Sign event (NIP-01: Schnorr signature of event ID)
                byte[] messageBytes = HexFormat.of().parseHex(event.getId());
                // Fresh auxiliary randomness on each call, so signing the same event twice gives
                // different signatures that both verify.
                byte[] aux = random.generateSeed(32);
                byte[] signatureBytes = Schnorr.sign(messageBytes, nostrPrivateKey.getRawData(), aux);
                event.setSignature(Signature.fromString(HexFormat.of().formatHex(signatureBytes)));

                SignEventResponse response = SignEventResponse.success(
                    request.requestId(),
                    event.getId(),
                    event.getSignature().toString(),
                    nostrPublicKey.toString()
                );

                // The cast ignores responseType, so a caller that asks for another type gets a
                // ClassCastException at its own assignment.
                return (T) response;

            } catch (Exception e) {
                // Any exception while building or signing becomes a failure response carrying the
                // same request id instead of propagating.
                SignEventResponse response = SignEventResponse.failure(
                    ((SignEventRequest) message).requestId(),
                    "Failed to sign event: " + e.getMessage()
                );
                return (T) response;
            }
        } else {
            throw new UnsupportedOperationException(
                "TestMessageClient only supports SignEventRequest, got: " + message.getClass().getSimpleName()
            );
        }
    }

    @Override
    public <T extends IdentityMessage> CompletableFuture<T> sendAsync(IdentityMessage message, Class<T> responseType) {
        // Runs on the common ForkJoinPool; for other message types the
        // UnsupportedOperationException completes the future exceptionally rather than being
        // thrown here.
        return CompletableFuture.supplyAsync(() -> sendSync(message, responseType));
    }
}
