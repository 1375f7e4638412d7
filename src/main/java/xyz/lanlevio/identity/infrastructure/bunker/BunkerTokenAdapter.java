/*
 * Serves token operations through the bunker admin SDK's token manager. Creation and revocation go
 * straight to the manager, while every lookup, whether by ID, secret or key name, fetches the full
 * token list and filters it in memory. Each fetched token is converted to an AccessToken by one
 * helper, so all methods see tokens in the same shape. A client is taken from the supplier on
 * every call, never cached.
 */
package xyz.lanlevio.identity.infrastructure.bunker;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.domain.AccessToken;
import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;
import xyz.lanlevio.nsecbunker.admin.token.TokenManager;
import xyz.lanlevio.nsecbunker.core.model.BunkerToken;

/**
 * Adapter implementation for TokenPort using the NSecBunker admin SDK.
 * <p>
 * Tokens are created, listed and revoked in the bunker. Each token is mapped to an
 * {@link AccessToken} whose relay is the admin client's first relay, so the token's connection
 * string is {@code bunker://<key npub>?relay=<relay>&secret=<token>}.
 * <p>
 * Each operation obtains the current admin client from the supplier.
 *
 * @see TokenPort
 * @see NsecBunkerAdminClient
 */
public class BunkerTokenAdapter implements TokenPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(BunkerTokenAdapter.class);

    /**
     * Asked again by each operation, so a client the supplier swaps in is used from the next call
     * on; a null client is rejected in getClient.
     */
    private final Supplier<NsecBunkerAdminClient> clientSupplier;

    /**
     * Create a token adapter with a client supplier.
     *
     * @param clientSupplier Supplier that provides the NsecBunkerAdminClient
     * @throws NullPointerException if clientSupplier is null
     */
    public BunkerTokenAdapter(Supplier<NsecBunkerAdminClient> clientSupplier) {
        this.clientSupplier = Objects.requireNonNull(clientSupplier, "Client supplier cannot be null");
    }

    @Override
    public CompletableFuture<AccessToken> createToken(String keyName, String clientName, String policyId, Duration lifetime) {
        // Key name and client name are required; policyId and lifetime go to the token manager
        // unchanged and may be null.
        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(clientName, "Client name cannot be null");
        LOGGER.info("bunker_token creating key_name={} client_name={} policy_id={}", keyName, clientName, policyId);

        // The same client both creates the token and feeds toAccessToken, so the relay in the
        // result comes from the client that issued it.
        NsecBunkerAdminClient client = getClient();
        return client.tokenManager().createToken(keyName, clientName, policyId, lifetime)
            .thenApply(token -> toAccessToken(token, client))
            .whenComplete((token, error) -> {
                // The callback only logs; the returned future still completes with the original
                // token or failure.
                if (error == null) {
                    LOGGER.info("bunker_token created token_id={} key_name={}", token.getId(), keyName);
                } else {
                    LOGGER.error("bunker_token create_failed key_name={} error={}", keyName, error.getMessage(), error);
                }
            });
    }

    @Override
    public CompletableFuture<Optional<AccessToken>> getToken(String tokenId) {
        Objects.requireNonNull(tokenId, "Token ID cannot be null");
        // Scans the whole listing for an exact ID match; an unknown ID yields an empty Optional,
        // not an error.
        return listAll().thenApply(tokens -> tokens.stream()
            .filter(t -> t.getId().equals(tokenId))
            .findFirst());
    }

    @Override
    public CompletableFuture<Optional<AccessToken>> findByToken(String token) {
        Objects.requireNonNull(token, "Token cannot be null");
        // MessageDigest.isEqual returns false when lengths differ, so only byte-for-byte equal
        // secrets match; the first match in list order wins.
        byte[] wanted = token.getBytes(StandardCharsets.UTF_8);
        // Secrets are compared in constant time.
        return listAll().thenApply(tokens -> tokens.stream()
            .filter(t -> MessageDigest.isEqual(t.getToken().getBytes(StandardCharsets.UTF_8), wanted))
            .findFirst());
    }

    @Override
    public CompletableFuture<Optional<TokenStats>> getTokenStats(String tokenId) {
        // Stats are computed locally from the listed token via TokenStats.from, so an unknown ID
        // gives an empty Optional.
        return getToken(tokenId).thenApply(token -> token.map(TokenStats::from));
    }

    @Override
    public CompletableFuture<List<AccessToken>> listTokens(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        // Exact, case-sensitive match on key name; a key without tokens gives an empty list.
        return listAll().thenApply(tokens -> tokens.stream()
            .filter(t -> t.getKeyName().equals(keyName))
            .toList());
    }

    @Override
    public CompletableFuture<Boolean> revokeToken(String tokenId) {
        Objects.requireNonNull(tokenId, "Token ID cannot be null");
        LOGGER.info("bunker_token revoking token_id={}", tokenId);
        // Delegated directly; the Boolean comes from the token manager, with no prior check here
        // that the ID exists.
        return getTokenManager().revokeToken(tokenId)
            .whenComplete((revoked, error) -> {
                if (error != null) {
                    LOGGER.error("bunker_token revoke_failed token_id={} error={}", tokenId, error.getMessage(), error);
                } else {
                    LOGGER.info("bunker_token revoke_complete token_id={} revoked={}", tokenId, revoked);
                }
            });
    }

    @Override
    public CompletableFuture<Boolean> validateToken(String token) {
        Objects.requireNonNull(token, "Token cannot be null");
        // A secret matching no token gives false rather than a failure; otherwise the answer is
        // AccessToken.isValid on the converted token.
        return findByToken(token).thenApply(found -> found.map(AccessToken::isValid).orElse(false));
    }

    // ========== Helper Methods ==========

    private CompletableFuture<List<AccessToken>> listAll() {
        // Each call makes a fresh listing, so getToken, findByToken and listTokens reflect the
        // bunker at call time.
        NsecBunkerAdminClient client = getClient();
        return client.tokenManager().listTokens()
            .thenApply(tokens -> tokens.stream().map(t -> toAccessToken(t, client)).toList());
    }

    /**
     * Convert an NSecBunker token to the domain AccessToken.
     */
    private AccessToken toAccessToken(BunkerToken token, NsecBunkerAdminClient client) {
        // Only the first relay is used: relays [r1, r2] give r1, and an empty relay list gives a
        // null relay.
        String relay = client.getRelays().isEmpty() ? null : client.getRelays().get(0);
        // The three values after expiresAt are fixed (null, 0, null) instead of read from the
        // bunker token; the revoked flag is copied.
        return new AccessToken(
            token.getId(),
            token.getToken(),
            token.getKeyName(),
            token.getKeyNpub(),
            token.getClientName(),
            token.getPolicyId(),
            token.getPolicyName(),
            relay,
            token.getCreatedAt(),
            token.getExpiresAt(),
            null,
            0L,
            null,
            token.isRevoked()
        );
    }

    private TokenManager getTokenManager() {
        return getClient().tokenManager();
    }

    private NsecBunkerAdminClient getClient() {
        NsecBunkerAdminClient client = clientSupplier.get();
        // Thrown synchronously before any future exists, so callers see an exception from the
        // method call itself, not a failed future.
        if (client == null) {
            throw new IllegalStateException("Admin client not available");
        }
        return client;
    }
}
