package xyz.lanlevio.identity.api.ports;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;

/**
 * Port for the connection to a Nostr bunker (remote signer) and its key management.
 */
public interface BunkerConnectionPort {

    CompletableFuture<Void> connect();

    CompletableFuture<Void> disconnect();

    boolean isConnected();

    /**
     * Unlike isConnected(), this also tells apart the transitional states and FAILED.
     */
    ConnectionState getConnectionState();

    /**
     * Pings the bunker.
     *
     * @return a future with the bunker's answer
     */
    CompletableFuture<String> ping();

    CompletableFuture<HealthStatus> healthCheck();

    /**
     * Creates a new key in the bunker.
     *
     * @param keyName    the key name
     * @param passphrase optional passphrase protecting the key
     */
    CompletableFuture<BunkerIdentity> createKey(String keyName, String passphrase);

    /**
     * Imports an existing private key (nsec or hex) into the bunker.
     */
    CompletableFuture<BunkerIdentity> importKey(String keyName, String nsec, String passphrase);

    CompletableFuture<List<BunkerIdentity>> listKeys();

    CompletableFuture<Optional<BunkerIdentity>> getKey(String keyName);

    CompletableFuture<Optional<BunkerIdentity>> findKeyByPublicKey(PublicKey publicKey);

    CompletableFuture<Boolean> unlockKey(String keyName, String passphrase);

    CompletableFuture<Boolean> deleteKey(String keyName);

    String getBunkerPubkey();

    List<String> getRelays();

    /**
     * There are two separate timeouts: one for establishing the connection and one for each
     * request to the bunker.
     */
    void setConnectionTimeout(Duration timeout);

    void setRequestTimeout(Duration timeout);

    /**
     * State of the bunker connection.
     */
    enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        FAILED
    }

    /**
     * Result of a bunker health check.
     *
     * @param connected    whether a connection was open when the check ran
     * @param healthy      whether the bunker answered the ping and the key listing
     * @param latencyMs    time taken by the check in milliseconds (0 when not measured)
     * @param keyCount     number of keys the bunker listed (0 when not measured)
     * @param errorMessage the failure reason, or null
     */
    record HealthStatus(
            boolean connected,
            boolean healthy,
            long latencyMs,
            int keyCount,
            String errorMessage
    ) {
        /**
         * A healthy status always reports connected and carries no error message.
         */
        public static HealthStatus healthy(long latencyMs, int keyCount) {
            return new HealthStatus(true, true, latencyMs, keyCount, null);
        }

        /**
         * An unhealthy status still reports connected = true. Latency and key count are zero
         * because nothing was measured.
         */
        public static HealthStatus unhealthy(String errorMessage) {
            return new HealthStatus(true, false, 0, 0, errorMessage);
        }

        /**
         * Both flags are false and the message is fixed to "Not connected"; this is the result
         * when no connection exists, rather than unhealthy().
         */
        public static HealthStatus disconnected() {
            return new HealthStatus(false, false, 0, 0, "Not connected");
        }
    }
}
