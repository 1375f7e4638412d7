package xyz.lanlevio.identity.infrastructure.bunker;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import nostr.crypto.bech32.Bech32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.PublicKey;
import xyz.lanlevio.nsecbunker.admin.AdminException;
import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;
import xyz.lanlevio.nsecbunker.core.exception.BunkerConnectionException;
import xyz.lanlevio.nsecbunker.core.exception.BunkerException;
import xyz.lanlevio.nsecbunker.core.model.BunkerKey;

/**
 * Manages connections to a Nostr Bunker server.
 *
 * <p>This class implements {@link BunkerConnectionPort} and provides the infrastructure
 * adapter for bunker connections. It wraps the low-level {@link NsecBunkerAdminClient}
 * from nsec-bunker-java with domain-aware error handling, connection state management,
 * and identity model mapping.
 *
 * <p>Usage:
 * <pre>{@code
 * BunkerConnectionManager manager = new BunkerConnectionManager(
 *     "bunker_pubkey_hex",
 *     "admin_private_key_hex",
 *     List.of("wss://relay.primal.net")
 * );
 *
 * manager.connect().join();
 * boolean connected = manager.isConnected();
 *
 * // Create a new key
 * BunkerIdentity identity = manager.createKey("main-key", "password").join();
 * }</pre>
 */
public class BunkerConnectionManager implements BunkerConnectionPort, AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(BunkerConnectionManager.class);

    private final String bunkerPubkey;
    private final String adminPrivateKey;
    private final List<String> relays;
    private final AtomicReference<ConnectionState> state = new AtomicReference<>(ConnectionState.DISCONNECTED);
    private final AtomicReference<NsecBunkerAdminClient> clientRef = new AtomicReference<>();

    private Duration connectTimeout = Duration.ofSeconds(30);
    private Duration requestTimeout = Duration.ofSeconds(60);

    // Health check tracking
    private volatile long lastPingTime = 0;

    /**
     * Creates a new BunkerConnectionManager with the specified parameters.
     *
     * @param bunkerPubkey   the bunker's public key in hex format
     * @param adminPrivateKey the admin key for authenticating with the bunker
     * @param relays         the relay URLs to connect through
     */
    public BunkerConnectionManager(String bunkerPubkey, String adminPrivateKey, List<String> relays) {
        this.bunkerPubkey = Objects.requireNonNull(bunkerPubkey, "Bunker pubkey cannot be null");
        this.adminPrivateKey = Objects.requireNonNull(adminPrivateKey, "Admin private key cannot be null");
        this.relays = List.copyOf(Objects.requireNonNull(relays, "Relays cannot be null"));

        if (relays.isEmpty()) {
            throw new IllegalArgumentException("At least one relay URL is required");
        }
    }

    // ========================================================================
    // Connection Lifecycle
    // ========================================================================

    @Override
    public CompletableFuture<Void> connect() {
        return CompletableFuture.runAsync(() -> {
            if (state.get() == ConnectionState.CONNECTED) {
                LOGGER.debug("bunker_connection already_connected bunker_pubkey={}", truncatePubkey(bunkerPubkey));
                return;
            }

            state.set(ConnectionState.CONNECTING);
            LOGGER.info("bunker_connection connecting bunker_pubkey={} relays={}",
                truncatePubkey(bunkerPubkey), relays.size());

            try {
                // Timeouts are read here, at connect time, so setConnectionTimeout and
                // setRequestTimeout affect only clients built after the call, never one already
                // connected.
                NsecBunkerAdminClient client = NsecBunkerAdminClient.builder()
                    .bunkerPubkey(bunkerPubkey)
                    .adminPrivateKey(adminPrivateKey)
                    .relays(relays)
                    .connectTimeout(connectTimeout)
                    .requestTimeout(requestTimeout)
                    .autoReconnect(true)
                    .useEphemeralKey(false)  // Use persistent key for admin auth
                    .build();

                client.connect();
                // The client is published before the state turns CONNECTED, so isConnected, which
                // needs both, never sees CONNECTED with a null client.
                clientRef.set(client);
                state.set(ConnectionState.CONNECTED);
                lastPingTime = System.currentTimeMillis();

                LOGGER.info("bunker_connection connected bunker_pubkey={}", truncatePubkey(bunkerPubkey));
            } catch (BunkerConnectionException e) {
                state.set(ConnectionState.FAILED);
                LOGGER.error("bunker_connection failed bunker_pubkey={} error={}",
                    truncatePubkey(bunkerPubkey), e.getMessage(), e);
                throw new RuntimeException("Failed to connect to bunker: " + e.getMessage(), e);
            }
        });
    }

    @Override
    public CompletableFuture<Void> disconnect() {
        return CompletableFuture.runAsync(() -> {
            NsecBunkerAdminClient client = clientRef.get();
            // No client means nothing to release, so the state is reset directly. A FAILED state
            // thus returns to DISCONNECTED here.
            if (client == null) {
                state.set(ConnectionState.DISCONNECTED);
                return;
            }

            state.set(ConnectionState.DISCONNECTING);
            LOGGER.info("bunker_connection disconnecting bunker_pubkey={}", truncatePubkey(bunkerPubkey));

            try {
                client.disconnect();
                client.close();
            } catch (Exception e) {
                LOGGER.warn("bunker_connection disconnect_error bunker_pubkey={} error={}",
                    truncatePubkey(bunkerPubkey), e.getMessage());
            } finally {
                // Runs even when disconnect or close throws, so the manager always ends
                // DISCONNECTED with no client and a later connect builds a fresh one.
                clientRef.set(null);
                state.set(ConnectionState.DISCONNECTED);
                LOGGER.info("bunker_connection disconnected bunker_pubkey={}", truncatePubkey(bunkerPubkey));
            }
        });
    }

    @Override
    public boolean isConnected() {
        // Both conditions are required because state and client are separate atomics updated one
        // after the other.
        return state.get() == ConnectionState.CONNECTED && clientRef.get() != null;
    }

    @Override
    public ConnectionState getConnectionState() {
        return state.get();
    }

    // ========================================================================
    // Health Check
    // ========================================================================

    @Override
    public CompletableFuture<String> ping() {
        // lastPingTime is written only on success. A failed ping leaves the previous value.
        return ensureConnected()
            .thenCompose(NsecBunkerAdminClient::ping)
            .whenComplete((pong, error) -> {
                if (error == null) {
                    lastPingTime = System.currentTimeMillis();
                    LOGGER.debug("bunker_ping success bunker_pubkey={}", truncatePubkey(bunkerPubkey));
                } else {
                    LOGGER.warn("bunker_ping failed bunker_pubkey={} error={}",
                        truncatePubkey(bunkerPubkey), error.getMessage());
                }
            });
    }

    @Override
    public CompletableFuture<HealthStatus> healthCheck() {
        // Returns without contacting the bunker, so a disconnected manager reports disconnected
        // instead of reconnecting, unlike the key operations.
        if (!isConnected()) {
            return CompletableFuture.completedFuture(HealthStatus.disconnected());
        }

        long startTime = System.currentTimeMillis();

        return ping()
            .thenCompose(pong -> listKeys())
            .thenApply(keys -> {
                // Latency covers the ping and the full key listing together, for example 40 ms of
                // ping plus 120 ms of listing gives 160.
                long latency = System.currentTimeMillis() - startTime;
                return HealthStatus.healthy(latency, keys.size());
            })
            .exceptionally(error -> {
                LOGGER.warn("bunker_health_check failed bunker_pubkey={} error={}",
                    truncatePubkey(bunkerPubkey), error.getMessage());
                // Any failure in ping or listing becomes an unhealthy status, so this future
                // itself never completes exceptionally.
                return HealthStatus.unhealthy(error.getMessage());
            });
    }

    // ========================================================================
    // Key Management Operations
    // ========================================================================

    @Override
    public CompletableFuture<BunkerIdentity> createKey(String keyName, String passphrase) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        LOGGER.info("bunker_key creating key_name={}", keyName);

        return ensureConnected()
            .thenCompose(client -> client.keyManager().createKey(keyName, passphrase))
            .thenApply(this::toBunkerIdentity)
            .whenComplete((identity, error) -> {
                if (error == null) {
                    LOGGER.info("bunker_key created key_name={} npub={}",
                        keyName, truncatePubkey(identity.getPublicKey().toHex()));
                } else {
                    LOGGER.error("bunker_key create_failed key_name={} error={}",
                        keyName, error.getMessage(), error);
                }
            });
    }

    @Override
    public CompletableFuture<BunkerIdentity> importKey(String keyName, String nsec, String passphrase) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(nsec, "Nsec cannot be null");

        LOGGER.info("bunker_key importing key_name={}", keyName);

        // Import uses the three-argument createKey, with the nsec as the key material. The nsec is
        // never logged.
        return ensureConnected()
            .thenCompose(client -> client.keyManager().createKey(keyName, nsec, passphrase))
            .thenApply(this::toBunkerIdentity)
            .whenComplete((identity, error) -> {
                if (error == null) {
                    LOGGER.info("bunker_key imported key_name={} npub={}",
                        keyName, truncatePubkey(identity.getPublicKey().toHex()));
                } else {
                    LOGGER.error("bunker_key import_failed key_name={} error={}",
                        keyName, error.getMessage(), error);
                }
            });
    }

    @Override
    public CompletableFuture<List<BunkerIdentity>> listKeys() {
        return ensureConnected()
            .thenCompose(client -> client.keyManager().listKeys())
            .thenApply(keys -> {
                // Filter out "skeleton" keys that don't have valid public key info
                // Skeleton keys can exist in some bunker responses
                List<BunkerKey> validKeys = keys.stream()
                    .filter(this::hasValidPublicKey)
                    .toList();

                // For example, 5 keys returned with 2 lacking a public key gives skipped_count=2
                // and 3 identities.
                int skippedCount = keys.size() - validKeys.size();
                if (skippedCount > 0) {
                    LOGGER.debug("bunker_keys filtered_skeleton_keys skipped_count={}", skippedCount);
                }

                return validKeys.stream()
                    .map(this::toBunkerIdentity)
                    .collect(Collectors.toList());
            })
            .whenComplete((keys, error) -> {
                if (error == null) {
                    LOGGER.debug("bunker_keys listed count={}", keys.size());
                } else {
                    LOGGER.error("bunker_keys list_failed error={}", error.getMessage(), error);
                }
            });
    }

    @Override
    public CompletableFuture<Optional<BunkerIdentity>> getKey(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        return ensureConnected()
            .thenCompose(client -> client.keyManager().getKeyDetails(keyName))
            .thenApply(key -> Optional.of(toBunkerIdentity(key)))
            .exceptionally(error -> {
                // Check if this is a "key not found" error
                if (isKeyNotFoundError(error)) {
                    LOGGER.debug("bunker_key not_found key_name={}", keyName);
                    return Optional.empty();
                }
                // Re-throw non-"not found" errors (connection issues, etc.)
                throw new RuntimeException(error);
            });
    }

    /**
     * Checks if the given throwable represents a "key not found" error.
     *
     * <p>Any BunkerException or AdminException in the cause chain counts as
     * not found, as does a message containing "not found".
     *
     * @param error the throwable to check
     * @return true if this represents a key-not-found error
     */
    private boolean isKeyNotFoundError(Throwable error) {
        // Walk the cause chain to find BunkerException or AdminException
        Throwable current = error;
        while (current != null) {
            // Check exception type first
            if (current instanceof BunkerException || current instanceof AdminException) {
                return true;
            }
            // Fallback: check message content (for wrapped exceptions)
            String message = current.getMessage();
            if (message != null) {
                // Uses the default locale for lowercasing. The match is a plain substring anywhere
                // in any message in the chain.
                String lowerMessage = message.toLowerCase();
                if (lowerMessage.contains("not found")) {
                    return true;
                }
            }
            current = current.getCause();
        }
        return false;
    }

    @Override
    public CompletableFuture<Optional<BunkerIdentity>> findKeyByPublicKey(PublicKey publicKey) {
        Objects.requireNonNull(publicKey, "Public key cannot be null");

        String pubkeyHex = publicKey.toHex();

        // Lists every key on each call, so the cost grows with the number of keys. The hex
        // comparison ignores case, so upper- and lower-case hex match.
        return listKeys()
            .thenApply(keys -> keys.stream()
                .filter(key -> key.getPublicKey().toHex().equalsIgnoreCase(pubkeyHex))
                .findFirst());
    }

    @Override
    public CompletableFuture<Boolean> unlockKey(String keyName, String passphrase) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(passphrase, "Passphrase cannot be null");

        LOGGER.info("bunker_key unlocking key_name={}", keyName);

        return ensureConnected()
            .thenCompose(client -> client.keyManager().unlockKey(keyName, passphrase))
            .whenComplete((success, error) -> {
                // A false result with no error is neither logged as success nor as failure.
                if (error == null && success) {
                    LOGGER.info("bunker_key unlocked key_name={}", keyName);
                } else if (error != null) {
                    LOGGER.error("bunker_key unlock_failed key_name={} error={}",
                        keyName, error.getMessage(), error);
                }
            });
    }

    @Override
    public CompletableFuture<Boolean> deleteKey(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        LOGGER.info("bunker_key deleting key_name={}", keyName);

        return ensureConnected()
            .thenCompose(client -> client.keyManager().deleteKey(keyName))
            .whenComplete((success, error) -> {
                if (error == null && success) {
                    LOGGER.info("bunker_key deleted key_name={}", keyName);
                } else if (error != null) {
                    LOGGER.error("bunker_key delete_failed key_name={} error={}",
                        keyName, error.getMessage(), error);
                }
            });
    }

    // ========================================================================
    // Connection Info
    // ========================================================================

    @Override
    public String getBunkerPubkey() {
        return bunkerPubkey;
    }

    @Override
    public List<String> getRelays() {
        return relays;
    }

    @Override
    public void setConnectionTimeout(Duration timeout) {
        this.connectTimeout = Objects.requireNonNull(timeout, "Timeout cannot be null");
    }

    @Override
    public void setRequestTimeout(Duration timeout) {
        this.requestTimeout = Objects.requireNonNull(timeout, "Timeout cannot be null");
    }

    // ========================================================================
    // AutoCloseable
    // ========================================================================

    @Override
    public void close() {
        // Blocks until disconnect finishes. Errors inside disconnect are logged there, so close
        // does not throw for them.
        disconnect().join();
    }

    /**
     * Gets the underlying NsecBunkerAdminClient for advanced operations.
     *
     * <p>This method provides access to lower-level admin operations not
     * exposed through the BunkerConnectionPort interface. Use with caution.
     *
     * @return the admin client, or empty if not connected
     */
    public Optional<NsecBunkerAdminClient> getAdminClient() {
        if (!isConnected()) {
            return Optional.empty();
        }
        return Optional.ofNullable(clientRef.get());
    }

    // ========================================================================
    // Private Helpers
    // ========================================================================

    /**
     * Ensures the client is connected before performing an operation.
     *
     * @return a future that completes with the connected client
     */
    private CompletableFuture<NsecBunkerAdminClient> ensureConnected() {
        NsecBunkerAdminClient client = clientRef.get();
        // Fast path. Otherwise connect is attempted, which turns every key operation into an
        // implicit reconnect, including after FAILED.
        if (client != null && isConnected()) {
            return CompletableFuture.completedFuture(client);
        }

        return connect().thenApply(v -> {
            NsecBunkerAdminClient newClient = clientRef.get();
            // Guards against a concurrent disconnect clearing the client between connect finishing
            // and this read.
            if (newClient == null) {
                throw new IllegalStateException("Client not available after connect");
            }
            return newClient;
        });
    }

    /**
     * Converts a nsec-bunker BunkerKey to a domain BunkerIdentity.
     *
     * @param key the bunker key to convert
     * @return the bunker identity
     */
    private BunkerIdentity toBunkerIdentity(BunkerKey key) {
        PublicKey publicKey = resolvePublicKey(key);
        // Every identity carries this manager's relay list, not relays reported per key.
        return new BunkerIdentity(
            key.getName(),
            publicKey,
            relays,
            key.isLocked(),
            key.getDescription()
        );
    }

    /**
     * Checks if a BunkerKey has valid public key information.
     *
     * <p>Some bunker responses may contain "skeleton" keys that only have
     * partial information (like the key name) but lack the public key.
     * These skeleton keys cannot be converted to BunkerIdentity and should
     * be filtered out.
     *
     * @param key the bunker key to validate
     * @return true if the key has valid public key information
     */
    private boolean hasValidPublicKey(BunkerKey key) {
        // Check pubkeyHex first (preferred)
        if (key.getPubkeyHex() != null && !key.getPubkeyHex().isEmpty()) {
            return true;
        }

        // Fallback: check npub
        String npub = key.getNpub();
        // Only the prefix is checked here. A malformed npub passes this filter and then fails in
        // resolvePublicKey with IllegalStateException, failing the whole listing.
        return npub != null && npub.startsWith("npub");
    }

    /**
     * Resolves the public key from a BunkerKey, handling both hex and npub formats.
     */
    private PublicKey resolvePublicKey(BunkerKey key) {
        // First try pubkeyHex field (preferred)
        if (key.getPubkeyHex() != null && !key.getPubkeyHex().isEmpty()) {
            return PublicKey.fromHex(key.getPubkeyHex());
        }

        // Fallback: decode from npub bech32
        String npub = key.getNpub();
        if (npub != null && npub.startsWith("npub")) {
            try {
                // Assumes the decoded bech32 payload is the hex public key accepted by
                // PublicKey.fromHex.
                String hex = Bech32.fromBech32(npub);
                return PublicKey.fromHex(hex);
            } catch (Exception e) {
                throw new IllegalStateException("Failed to decode npub: " + npub, e);
            }
        }

        throw new IllegalStateException("BunkerKey has no valid public key: name=" + key.getName());
    }

    /**
     * Truncates a pubkey for logging.
     */
    private static String truncatePubkey(String pubkey) {
        // Values of 16 characters or fewer are returned whole. A 64-character hex key becomes the
        // first 8, "...", and the last 8, 19 characters in all.
        if (pubkey == null || pubkey.length() <= 16) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
    }
}
