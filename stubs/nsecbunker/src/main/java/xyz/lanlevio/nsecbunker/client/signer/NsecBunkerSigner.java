// Stand-in for the nsec-bunker-java NIP-46 client NsecBunkerSigner: sends sign_event and nip04/nip44
// requests to the in-process bunker that holds the remote signer key, instead of over Nostr relays.
package xyz.lanlevio.nsecbunker.client.signer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import xyz.lanlevio.nsecbunker.core.exception.BunkerConnectionException;
import xyz.lanlevio.nsecbunker.core.server.InProcessBunker;

public class NsecBunkerSigner implements AutoCloseable {

    private final String remoteSignerPubkey;
    private final List<String> relays;
    private volatile boolean connected;

    private NsecBunkerSigner(Builder builder) {
        this.remoteSignerPubkey = builder.remoteSignerPubkey;
        this.relays = builder.relays != null ? List.copyOf(builder.relays) : List.of();
    }

    public static Builder builder() {
        return new Builder();
    }

    /** NIP-46 connect: succeeds when a running bunker holds the remote signer key. */
    public CompletableFuture<Void> connect() {
        return CompletableFuture.runAsync(() -> {
            holder();
            connected = true;
        });
    }

    public boolean isConnected() {
        return connected;
    }

    /** NIP-46 sign_event: returns the signed event JSON. */
    public CompletableFuture<String> signEvent(String unsignedEventJson) {
        return call(b -> b.signEvent(remoteSignerPubkey, unsignedEventJson));
    }

    public CompletableFuture<String> nip04Encrypt(String peerPubkey, String plaintext) {
        return call(b -> b.nip04Encrypt(remoteSignerPubkey, peerPubkey, plaintext));
    }

    public CompletableFuture<String> nip04Decrypt(String peerPubkey, String ciphertext) {
        return call(b -> b.nip04Decrypt(remoteSignerPubkey, peerPubkey, ciphertext));
    }

    public CompletableFuture<String> nip44Encrypt(String peerPubkey, String plaintext) {
        return call(b -> b.nip44Encrypt(remoteSignerPubkey, peerPubkey, plaintext));
    }

    public CompletableFuture<String> nip44Decrypt(String peerPubkey, String ciphertext) {
        return call(b -> b.nip44Decrypt(remoteSignerPubkey, peerPubkey, ciphertext));
    }

    /** NIP-46 get_public_key. */
    public CompletableFuture<String> getPublicKey() {
        // NIP-46 get_public_key asks the signer for the user pubkey, which may differ from the
        // remote signer pubkey; this stub answers with the remote signer pubkey it was built with
        // and reads nothing from the bunker's key.
        return call(b -> remoteSignerPubkey);
    }

    public CompletableFuture<String> ping() {
        return call(b -> "pong");
    }

    @Override
    public void close() {
        connected = false;
    }

    private <T> CompletableFuture<T> call(Function<InProcessBunker, T> request) {
        return CompletableFuture.supplyAsync(() -> {
            if (!connected) {
                throw new BunkerConnectionException("Signer not connected");
            }
            return request.apply(holder());
        });
    }

    private InProcessBunker holder() {
        return InProcessBunker.findHolder(remoteSignerPubkey)
            .orElseThrow(() -> new BunkerConnectionException(
                "No remote signer answered for pubkey " + remoteSignerPubkey + " on relays " + relays));
    }

    public static final class Builder {
        private String remoteSignerPubkey;
        private List<String> relays;
        /**
         * In NIP-46 the client key encrypts and signs each kind 24133 request sent over relays;
         * this stub sends none, so clientPrivateKey and both timeouts are stored but never read.
         */
        private String clientPrivateKey;
        private Duration connectTimeout;
        private Duration requestTimeout;

        public Builder remoteSignerPubkey(String remoteSignerPubkey) {
            this.remoteSignerPubkey = remoteSignerPubkey;
            return this;
        }

        public Builder relays(List<String> relays) {
            this.relays = relays;
            return this;
        }

        public Builder clientPrivateKey(String clientPrivateKey) {
            this.clientPrivateKey = clientPrivateKey;
            return this;
        }

        public Builder connectTimeout(Duration connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder requestTimeout(Duration requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        public NsecBunkerSigner build() {
            return new NsecBunkerSigner(this);
        }
    }
}
