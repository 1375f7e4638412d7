package xyz.lanlevio.identity.api.ports;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.AccessToken;

/**
 * Port for the access tokens (NIP-46 "Nostr Connect" secrets) that grant a client the use of a
 * bunker key.
 */
public interface TokenPort {

    /**
     * Creates a token for a key.
     *
     * @param keyName    the key the token grants access to
     * @param clientName the client the token is issued to
     * @param policyId   optional policy restricting the token, or null
     * @param lifetime   optional lifetime, or null for a token that does not expire
     */
    CompletableFuture<AccessToken> createToken(String keyName, String clientName, String policyId, Duration lifetime);

    /**
     * Looks up by token ID, while findByToken looks up by the secret string itself.
     */
    CompletableFuture<Optional<AccessToken>> getToken(String tokenId);

    /**
     * Finds a token by its secret string.
     */
    CompletableFuture<Optional<AccessToken>> findByToken(String token);

    CompletableFuture<Optional<TokenStats>> getTokenStats(String tokenId);

    CompletableFuture<List<AccessToken>> listTokens(String keyName);

    /**
     * Revocation is by token ID, not by the secret string.
     */
    CompletableFuture<Boolean> revokeToken(String tokenId);

    /**
     * Checks a token secret.
     *
     * @return a future with true if the token exists and is valid (not revoked, not expired,
     *         usage limit not reached)
     */
    CompletableFuture<Boolean> validateToken(String token);

    /**
     * Usage figures of a token.
     *
     * @param usageCount      number of times the token was used
     * @param lastUsedAt      last use in epoch milliseconds, 0 if never used
     * @param remainingUsage  uses left, or null without a usage limit
     * @param timeUntilExpiry milliseconds until expiry (0 once expired), or null without expiry
     */
    record TokenStats(long usageCount, long lastUsedAt, Long remainingUsage, Long timeUntilExpiry) {

        /**
         * Absent values map differently: no last use gives 0, but no usage limit or no expiry
         * gives null. A never-used token with neither limit nor expiry gets lastUsedAt 0 and null
         * for both remaining fields.
         */
        public static TokenStats from(AccessToken token) {
            return new TokenStats(
                token.getUsageCount(),
                token.getLastUsedAt().map(Instant::toEpochMilli).orElse(0L),
                token.getRemainingUsage().orElse(null),
                token.getTimeUntilExpiration().map(Duration::toMillis).orElse(null)
            );
        }
    }
}
