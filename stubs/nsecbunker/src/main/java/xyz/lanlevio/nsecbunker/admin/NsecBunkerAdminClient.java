// Stand-in for the nsec-bunker-java admin client NsecBunkerAdminClient: talks to an in-process bunker
// (InProcessBunker) found by its public key instead of sending admin RPC events over Nostr relays.
package xyz.lanlevio.nsecbunker.admin;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import xyz.lanlevio.nsecbunker.admin.key.KeyManager;
import xyz.lanlevio.nsecbunker.admin.policy.PolicyManager;
import xyz.lanlevio.nsecbunker.admin.token.TokenManager;
import xyz.lanlevio.nsecbunker.core.exception.BunkerConnectionException;
import xyz.lanlevio.nsecbunker.core.server.InProcessBunker;

public class NsecBunkerAdminClient implements AutoCloseable {

    private final String bunkerPubkey;
    private final List<String> relays;
    private volatile InProcessBunker bunker;

    private NsecBunkerAdminClient(Builder builder) {
        this.bunkerPubkey = builder.bunkerPubkey;
        this.relays = builder.relays != null ? List.copyOf(builder.relays) : List.of();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Connects to the bunker with the configured public key.
     *
     * @throws BunkerConnectionException if no bunker with that key is running
     */
    public void connect() throws BunkerConnectionException {
        bunker = InProcessBunker.find(bunkerPubkey)
            .orElseThrow(() -> new BunkerConnectionException(
                "No bunker answered for pubkey " + bunkerPubkey + " on relays " + relays));
    }

    public void disconnect() {
        bunker = null;
    }

    @Override
    public void close() {
        disconnect();
    }

    public List<String> getRelays() {
        return relays;
    }

    public CompletableFuture<String> ping() {
        return call(b -> "pong");
    }

    public KeyManager keyManager() {
        return new KeyManager(this);
    }

    public PolicyManager policyManager() {
        return new PolicyManager(this);
    }

    public TokenManager tokenManager() {
        return new TokenManager(this);
    }

    /**
     * Runs a request against the connected bunker asynchronously, as a relay round trip would.
     */
    public <T> CompletableFuture<T> call(java.util.function.Function<InProcessBunker, T> request) {
        InProcessBunker current = bunker;
        Supplier<T> task = () -> {
            if (current == null || InProcessBunker.find(bunkerPubkey).isEmpty()) {
                throw new BunkerConnectionException("Not connected to bunker " + bunkerPubkey);
            }
            return request.apply(current);
        };
        return CompletableFuture.supplyAsync(task);
    }

    public static final class Builder {
        private String bunkerPubkey;
        private String adminPrivateKey;
        private List<String> relays;
        private Duration connectTimeout;
        private Duration requestTimeout;
        private boolean autoReconnect;
        private boolean useEphemeralKey;

        public Builder bunkerPubkey(String bunkerPubkey) {
            this.bunkerPubkey = bunkerPubkey;
            return this;
        }

        public Builder adminPrivateKey(String adminPrivateKey) {
            this.adminPrivateKey = adminPrivateKey;
            return this;
        }

        public Builder relays(List<String> relays) {
            this.relays = relays;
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

        public Builder autoReconnect(boolean autoReconnect) {
            this.autoReconnect = autoReconnect;
            return this;
        }

        public Builder useEphemeralKey(boolean useEphemeralKey) {
            this.useEphemeralKey = useEphemeralKey;
            return this;
        }

        public NsecBunkerAdminClient build() {
            return new NsecBunkerAdminClient(this);
        }
    }
}
