package xyz.lanlevio.identity.infrastructure.bunker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.SigningPort;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.NostrEvent;
import xyz.lanlevio.nsecbunker.client.signer.NsecBunkerSigner;

/**
 * Adapter implementation for SigningPort using NSecBunker SDK.
 * <p>
 * This adapter provides NIP-46 signing operations by delegating to the
 * NSecBunker Bunker client SDK. It manages signer instances per identity
 * through a signer pool.
 *
 * <h2>Connection Management</h2>
 * <p>Signer connections are maintained in a pool keyed by BunkerIdentity.
 *
 * @see SigningPort
 * @see NsecBunkerSigner
 */
public class BunkerSigningAdapter implements SigningPort, AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(BunkerSigningAdapter.class);

    // Default timeout settings
    private static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofSeconds(30);
    private static final Duration DEFAULT_REQUEST_TIMEOUT = Duration.ofSeconds(60);
    private static final Duration DEFAULT_IDLE_TIMEOUT = Duration.ofMinutes(5);
    /**
     * Pool size and idle timeout are fixed here; only the signer-pool constructor lets them vary.
     */
    private static final int DEFAULT_POOL_SIZE = 10;

    private final SignerPool signerPool;

    /**
     * Create a signing adapter with specified client private key.
     *
     * @param clientPrivateKey Client private key for NSecBunker authentication
     * @throws NullPointerException if clientPrivateKey is null
     */
    public BunkerSigningAdapter(String clientPrivateKey) {
        // Uses the 30 s connect and 60 s request defaults.
        this(clientPrivateKey, DEFAULT_CONNECT_TIMEOUT, DEFAULT_REQUEST_TIMEOUT);
    }

    /**
     * Create a signing adapter with specified client private key and timeouts.
     *
     * @param clientPrivateKey Client private key for NSecBunker authentication
     * @param connectTimeout Connection timeout
     * @param requestTimeout Request timeout
     * @throws NullPointerException if any argument is null
     */
    public BunkerSigningAdapter(String clientPrivateKey, Duration connectTimeout, Duration requestTimeout) {
        Objects.requireNonNull(clientPrivateKey, "Client private key cannot be null");
        Objects.requireNonNull(connectTimeout, "Connect timeout cannot be null");
        Objects.requireNonNull(requestTimeout, "Request timeout cannot be null");

        this.signerPool = new SignerPool.Builder()
            .clientPrivateKey(clientPrivateKey)
            .maxSize(DEFAULT_POOL_SIZE)
            .idleTimeout(DEFAULT_IDLE_TIMEOUT)
            .connectTimeout(connectTimeout)
            .requestTimeout(requestTimeout)
            .build();
    }

    /**
     * Create a signing adapter with a custom signer pool.
     * <p>
     * This constructor is useful for testing or when you need custom pool configuration.
     *
     * @param signerPool Custom signer pool
     * @throws NullPointerException if signerPool is null
     */
    public BunkerSigningAdapter(SignerPool signerPool) {
        this.signerPool = Objects.requireNonNull(signerPool, "Signer pool cannot be null");
    }

    @Override
    public CompletableFuture<SignedEventResult> signEvent(BunkerIdentity identity, NostrEvent event) {
        Objects.requireNonNull(identity, "Identity cannot be null");
        Objects.requireNonNull(event, "Event cannot be null");

        LOGGER.debug("signing_event_started identity={} kind={}", identity.getKeyName(), event.kind());

        // Every path after acquire must release the same identity exactly once; the success branch
        // releases in thenApply and the failure branch in exceptionally.
        return signerPool.acquire(identity)
            .thenCompose(signer -> {
                // Convert NostrEvent to JSON for signing
                String eventJson = event.toJson();
                LOGGER.debug("signing_event event_json_length={}", eventJson.length());
                return signer.signEvent(eventJson);
            })
            .thenApply(signedEventJson -> {
                // Parse the signed event JSON to extract eventId and signature
                SignedEventResult result = parseSignedEventJson(
                    signedEventJson, identity.getKeyName(), event.kind());

                // Release signer back to pool
                signerPool.release(identity);

                LOGGER.info("signing_event_complete identity={} kind={} event_id={}",
                    identity.getKeyName(), event.kind(), result.eventId());
                return result;
            })
            .exceptionally(ex -> {
                // If acquire itself failed, release is still called for an identity that was never
                // acquired.
                signerPool.release(identity);
                LOGGER.error("signing_event_failed identity={} error={}",
                    identity.getKeyName(), ex.getMessage(), ex);
                // Throwing inside exceptionally makes the returned future fail with a
                // CompletionException wrapping this IdentityException.
                throw wrapException("Failed to sign event", ex);
            });
    }

    @Override
    public CompletableFuture<String> nip04Encrypt(
            BunkerIdentity identity, String recipientPubkey, String plaintext) {
        Objects.requireNonNull(identity, "Identity cannot be null");
        Objects.requireNonNull(recipientPubkey, "Recipient pubkey cannot be null");
        Objects.requireNonNull(plaintext, "Plaintext cannot be null");

        LOGGER.debug("nip04_encrypt_started identity={} recipient={}",
            identity.getKeyName(), recipientPubkey.substring(0, Math.min(16, recipientPubkey.length())));

        return signerPool.acquire(identity)
            .thenCompose(signer -> signer.nip04Encrypt(recipientPubkey, plaintext))
            .whenComplete((result, ex) -> {
                // whenComplete releases on both success and failure, and the following
                // exceptionally only wraps the error, so release is not repeated.
                signerPool.release(identity);
                if (ex != null) {
                    LOGGER.error("nip04_encrypt_failed identity={} error={}",
                        identity.getKeyName(), ex.getMessage());
                } else {
                    LOGGER.debug("nip04_encrypt_complete identity={}", identity.getKeyName());
                }
            })
            .exceptionally(ex -> {
                throw wrapException("Failed to encrypt with NIP-04", ex);
            });
    }

    @Override
    public CompletableFuture<String> nip04Decrypt(
            BunkerIdentity identity, String senderPubkey, String ciphertext) {
        Objects.requireNonNull(identity, "Identity cannot be null");
        Objects.requireNonNull(senderPubkey, "Sender pubkey cannot be null");
        Objects.requireNonNull(ciphertext, "Ciphertext cannot be null");

        LOGGER.debug("nip04_decrypt_started identity={} sender={}",
            identity.getKeyName(), senderPubkey.substring(0, Math.min(16, senderPubkey.length())));

        return signerPool.acquire(identity)
            .thenCompose(signer -> signer.nip04Decrypt(senderPubkey, ciphertext))
            .whenComplete((result, ex) -> {
                signerPool.release(identity);
                if (ex != null) {
                    LOGGER.error("nip04_decrypt_failed identity={} error={}",
                        identity.getKeyName(), ex.getMessage());
                } else {
                    LOGGER.debug("nip04_decrypt_complete identity={}", identity.getKeyName());
                }
            })
            .exceptionally(ex -> {
                throw wrapException("Failed to decrypt with NIP-04", ex);
            });
    }

    @Override
    public CompletableFuture<String> nip44Encrypt(
            BunkerIdentity identity, String recipientPubkey, String plaintext) {
        Objects.requireNonNull(identity, "Identity cannot be null");
        Objects.requireNonNull(recipientPubkey, "Recipient pubkey cannot be null");
        Objects.requireNonNull(plaintext, "Plaintext cannot be null");

        LOGGER.debug("nip44_encrypt_started identity={} recipient={}",
            identity.getKeyName(), recipientPubkey.substring(0, Math.min(16, recipientPubkey.length())));

        return signerPool.acquire(identity)
            .thenCompose(signer -> signer.nip44Encrypt(recipientPubkey, plaintext))
            .whenComplete((result, ex) -> {
                signerPool.release(identity);
                if (ex != null) {
                    LOGGER.error("nip44_encrypt_failed identity={} error={}",
                        identity.getKeyName(), ex.getMessage());
                } else {
                    LOGGER.debug("nip44_encrypt_complete identity={}", identity.getKeyName());
                }
            })
            .exceptionally(ex -> {
                throw wrapException("Failed to encrypt with NIP-44", ex);
            });
    }

    @Override
    public CompletableFuture<String> nip44Decrypt(
            BunkerIdentity identity, String senderPubkey, String ciphertext) {
        Objects.requireNonNull(identity, "Identity cannot be null");
        Objects.requireNonNull(senderPubkey, "Sender pubkey cannot be null");
        Objects.requireNonNull(ciphertext, "Ciphertext cannot be null");

        LOGGER.debug("nip44_decrypt_started identity={} sender={}",
            identity.getKeyName(), senderPubkey.substring(0, Math.min(16, senderPubkey.length())));

        return signerPool.acquire(identity)
            .thenCompose(signer -> signer.nip44Decrypt(senderPubkey, ciphertext))
            .whenComplete((result, ex) -> {
                signerPool.release(identity);
                if (ex != null) {
                    LOGGER.error("nip44_decrypt_failed identity={} error={}",
                        identity.getKeyName(), ex.getMessage());
                } else {
                    LOGGER.debug("nip44_decrypt_complete identity={}", identity.getKeyName());
                }
            })
            .exceptionally(ex -> {
                throw wrapException("Failed to decrypt with NIP-44", ex);
            });
    }

    @Override
    public CompletableFuture<String> getPublicKey(BunkerIdentity identity) {
        Objects.requireNonNull(identity, "Identity cannot be null");

        LOGGER.debug("get_public_key_started identity={}", identity.getKeyName());

        return signerPool.acquire(identity)
            .thenCompose(NsecBunkerSigner::getPublicKey)
            .whenComplete((result, ex) -> {
                signerPool.release(identity);
                if (ex != null) {
                    LOGGER.error("get_public_key_failed identity={} error={}",
                        identity.getKeyName(), ex.getMessage());
                } else {
                    LOGGER.debug("get_public_key_complete identity={} pubkey={}",
                        identity.getKeyName(), result.substring(0, Math.min(16, result.length())));
                }
            })
            .exceptionally(ex -> {
                throw wrapException("Failed to get public key", ex);
            });
    }

    @Override
    public CompletableFuture<String> ping(BunkerIdentity identity) {
        Objects.requireNonNull(identity, "Identity cannot be null");

        LOGGER.debug("ping_started identity={}", identity.getKeyName());

        return signerPool.acquire(identity)
            .thenCompose(NsecBunkerSigner::ping)
            .whenComplete((result, ex) -> {
                signerPool.release(identity);
                if (ex != null) {
                    LOGGER.warn("ping_failed identity={} error={}",
                        identity.getKeyName(), ex.getMessage());
                } else {
                    LOGGER.debug("ping_complete identity={} response={}",
                        identity.getKeyName(), result);
                }
            })
            .exceptionally(ex -> {
                throw wrapException("Ping failed", ex);
            });
    }

    /**
     * Remove a signer from the pool.
     * <p>
     * This is useful when an identity's connection credentials have changed
     * and a new signer should be created on next use.
     *
     * @param identity Identity whose signer should be removed
     * @throws NullPointerException if identity is null
     */
    public void removeSigner(BunkerIdentity identity) {
        Objects.requireNonNull(identity, "Identity cannot be null");
        signerPool.remove(identity);
    }

    /**
     * Get the number of cached signers in the pool.
     *
     * @return number of cached signers
     */
    public int getPoolSize() {
        return signerPool.size();
    }

    /**
     * Check if a signer is currently in the pool for the given identity.
     *
     * @param identity Identity to check
     * @return true if a signer is cached for this identity
     */
    public boolean hasPooledSigner(BunkerIdentity identity) {
        return signerPool.contains(identity);
    }

    /**
     * Get pool statistics.
     *
     * @return pool statistics
     */
    public SignerPool.PoolStats getPoolStats() {
        return signerPool.getStats();
    }

    // ========== Helper Methods ==========

    /**
     * Parse signed event JSON to extract eventId and signature.
     * <p>
     * The Nostr signed event format is:
     * {
     *   "id": "sha256_hash_of_serialized_event",
     *   "pubkey": "...",
     *   "created_at": ...,
     *   "kind": ...,
     *   "tags": [...],
     *   "content": "...",
     *   "sig": "schnorr_signature"
     * }
     *
     * @param signedEventJson Signed event JSON from bunker
     * @param keyName Key name for logging
     * @param kind Event kind for logging
     * @return SignedEventResult with eventId and signature
     */
    private SignedEventResult parseSignedEventJson(String signedEventJson, String keyName, int kind) {
        try {
            // A new mapper is built on each call; its configuration is the Jackson default.
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readTree(signedEventJson);

            // asText() on a present but non-text node returns its text form, and a JSON null
            // becomes the string "null", not Java null.
            String eventId = node.has("id") ? node.get("id").asText() : null;
            String signature = node.has("sig") ? node.get("sig").asText() : null;

            if (eventId == null || signature == null) {
                // Only whether each field was found is logged, plus the first 100 characters of
                // the response.
                LOGGER.warn("signed_event_parse_incomplete id={} sig={} response={}",
                    eventId != null, signature != null, signedEventJson.substring(0, Math.min(100, signedEventJson.length())));
            }

            return new SignedEventResult(eventId, signature);
        } catch (Exception e) {
            LOGGER.error("signed_event_parse_failed identity={} kind={} error={}",
                keyName, kind, e.getMessage());
            // Fail the signing instead of returning a result without an event id
            throw new IdentityException("Failed to parse signed event: " + e.getMessage(), e);
        }
    }

    /**
     * Wrap exceptions with IdentityException.
     */
    private RuntimeException wrapException(String message, Throwable cause) {
        Throwable actual = cause;
        // Only one CompletionException layer is unwrapped; its cause becomes both the message
        // source and the wrapped cause.
        if (cause instanceof CompletionException) {
            actual = cause.getCause();
        }
        // A cause with no message gives text ending in ": null".
        return new IdentityException(message + ": " + actual.getMessage(), actual);
    }

    @Override
    public void close() {
        LOGGER.info("bunker_signing_adapter_closing");
        // Closing the pool is the only teardown, so signers already handed out depend on the
        // pool's own close behaviour.
        signerPool.close();
        LOGGER.info("bunker_signing_adapter_closed");
    }
}
