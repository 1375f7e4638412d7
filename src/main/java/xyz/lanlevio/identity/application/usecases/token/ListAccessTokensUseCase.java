package xyz.lanlevio.identity.application.usecases.token;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.domain.AccessToken;

/**
 * Use case for listing and filtering access tokens.
 *
 * <p>This use case provides various methods for retrieving and filtering
 * access tokens by different criteria, including validity status,
 * revocation status, and expiration.
 *
 * @see TokenPort
 * @see AccessToken
 */
public class ListAccessTokensUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListAccessTokensUseCase.class);

    private final TokenPort tokenPort;

    /**
     * Constructs the use case with required dependencies.
     *
     * @param tokenPort the token port for token operations
     */
    public ListAccessTokensUseCase(TokenPort tokenPort) {
        this.tokenPort = Objects.requireNonNull(tokenPort, "Token port cannot be null");
    }

    /**
     * Lists all tokens for a key.
     *
     * @param keyName the key name
     * @return a future containing the list of tokens
     */
    public CompletableFuture<List<AccessToken>> execute(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        LOGGER.debug("list_tokens_started key_name={}", keyName);

        return tokenPort.listTokens(keyName)
                .whenComplete((tokens, error) -> {
                    if (error != null) {
                        LOGGER.error(
                                "list_tokens_failed key_name={} error={}",
                                keyName,
                                error.getMessage(),
                                error
                        );
                    } else {
                        // If the port completed with a null list, tokens.size() would throw here.
                        LOGGER.debug(
                                "list_tokens_complete key_name={} count={}",
                                keyName,
                                tokens.size()
                        );
                    }
                });
    }

    /**
     * Lists tokens for a key with a filter.
     *
     * @param keyName the key name
     * @param filter the filter to apply
     * @return a future containing the filtered list of tokens
     */
    public CompletableFuture<List<AccessToken>> execute(String keyName, TokenFilter filter) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(filter, "Filter cannot be null");

        LOGGER.debug("list_tokens_filtered key_name={} filter={}", keyName, filter);

        // Filtering happens in memory after the full list for the key is fetched.
        return tokenPort.listTokens(keyName)
                .thenApply(tokens -> applyFilter(tokens, filter))
                .whenComplete((tokens, error) -> {
                    if (error != null) {
                        LOGGER.error(
                                "list_tokens_filtered_failed key_name={} error={}",
                                keyName,
                                error.getMessage(),
                                error
                        );
                    } else {
                        LOGGER.debug(
                                "list_tokens_filtered_complete key_name={} count={}",
                                keyName,
                                tokens.size()
                        );
                    }
                });
    }

    /**
     * Gets a specific token by its ID.
     *
     * @param tokenId the token ID
     * @return a future containing the token if found, or empty
     */
    public CompletableFuture<Optional<AccessToken>> getById(String tokenId) {
        Objects.requireNonNull(tokenId, "Token ID cannot be null");

        LOGGER.debug("get_token_by_id token_id={}", tokenId);

        return tokenPort.getToken(tokenId)
                .whenComplete((token, error) -> {
                    if (error != null) {
                        LOGGER.error(
                                "get_token_by_id_failed token_id={} error={}",
                                tokenId,
                                error.getMessage(),
                                error
                        );
                    } else {
                        LOGGER.debug(
                                "get_token_by_id_complete token_id={} found={}",
                                tokenId,
                                token.isPresent()
                        );
                    }
                });
    }

    /**
     * Validates a token string.
     *
     * @param tokenString the token string to validate
     * @return a future containing true if valid
     */
    public CompletableFuture<Boolean> validate(String tokenString) {
        Objects.requireNonNull(tokenString, "Token string cannot be null");

        // Only the length is logged, so the token string never reaches the logs.
        LOGGER.debug("validate_token token_length={}", tokenString.length());

        return tokenPort.validateToken(tokenString)
                .whenComplete((valid, error) -> {
                    if (error != null) {
                        LOGGER.error(
                                "validate_token_failed error={}",
                                error.getMessage(),
                                error
                        );
                    } else {
                        LOGGER.debug("validate_token_complete valid={}", valid);
                    }
                });
    }

    /**
     * Gets statistics for tokens associated with a key.
     *
     * @param keyName the key name
     * @return a future containing the token statistics
     */
    public CompletableFuture<TokenStatistics> getStatistics(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        LOGGER.debug("get_token_statistics key_name={}", keyName);

        // Each count comes from its own pass over the list, and one token can match several flags.
        // The counts therefore need not add up to total.
        return tokenPort.listTokens(keyName)
                .thenApply(tokens -> {
                    long total = tokens.size();
                    long valid = tokens.stream().filter(AccessToken::isValid).count();
                    long revoked = tokens.stream().filter(AccessToken::isRevoked).count();
                    long expired = tokens.stream().filter(AccessToken::isExpired).count();
                    long usageLimitReached = tokens.stream()
                            .filter(AccessToken::isUsageLimitReached)
                            .count();
                    long revokedAndExpired = tokens.stream()
                            .filter(t -> t.isRevoked() && t.isExpired())
                            .count();

                    return new TokenStatistics(total, valid, revoked, expired, usageLimitReached, revokedAndExpired);
                })
                .whenComplete((stats, error) -> {
                    if (error != null) {
                        LOGGER.error(
                                "get_token_statistics_failed key_name={} error={}",
                                keyName,
                                error.getMessage(),
                                error
                        );
                    } else {
                        LOGGER.debug(
                                "get_token_statistics_complete key_name={} total={} valid={}",
                                keyName,
                                stats.totalCount(),
                                stats.validCount()
                        );
                    }
                });
    }

    /**
     * Finds tokens by client name pattern.
     *
     * @param keyName the key name
     * @param clientPattern the client name pattern (case-insensitive substring match)
     * @return a future containing matching tokens
     */
    public CompletableFuture<List<AccessToken>> findByClientName(String keyName, String clientPattern) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        Objects.requireNonNull(clientPattern, "Client pattern cannot be null");

        LOGGER.debug(
                "find_tokens_by_client key_name={} pattern={}",
                keyName,
                clientPattern
        );

        // The pattern is lowercased once, outside the per-token filter. toLowerCase() uses the
        // default locale, as does the client-name lowercasing below. An empty pattern matches
        // every token.
        String lowerPattern = clientPattern.toLowerCase();

        return tokenPort.listTokens(keyName)
                .thenApply(tokens -> tokens.stream()
                        .filter(t -> t.getClientName().toLowerCase().contains(lowerPattern))
                        .collect(Collectors.toList()))
                .whenComplete((tokens, error) -> {
                    if (error != null) {
                        LOGGER.error(
                                "find_tokens_by_client_failed key_name={} pattern={} error={}",
                                keyName,
                                clientPattern,
                                error.getMessage(),
                                error
                        );
                    } else {
                        LOGGER.debug(
                                "find_tokens_by_client_complete key_name={} pattern={} count={}",
                                keyName,
                                clientPattern,
                                tokens.size()
                        );
                    }
                });
    }

    /**
     * Applies a filter to a list of tokens.
     */
    private List<AccessToken> applyFilter(List<AccessToken> tokens, TokenFilter filter) {
        // The predicate starts as match-all, and each set flag adds an AND condition.
        // TokenFilter.all() keeps every token.
        Predicate<AccessToken> predicate = t -> true;

        if (filter.validOnly()) {
            predicate = predicate.and(AccessToken::isValid);
        }

        if (filter.excludeRevoked()) {
            predicate = predicate.and(t -> !t.isRevoked());
        }

        if (filter.excludeExpired()) {
            predicate = predicate.and(t -> !t.isExpired());
        }

        // Flags are never reconciled against each other. Combining revokedOnly with validOnly or
        // excludeRevoked yields only tokens that satisfy both, which may be none.
        if (filter.revokedOnly()) {
            predicate = predicate.and(AccessToken::isRevoked);
        }

        if (filter.withPolicyOnly()) {
            predicate = predicate.and(AccessToken::hasPolicy);
        }

        return tokens.stream()
                .filter(predicate)
                .collect(Collectors.toList());
    }

    /**
     * Token filter configuration.
     */
    public record TokenFilter(
            boolean validOnly,
            boolean excludeRevoked,
            boolean excludeExpired,
            boolean revokedOnly,
            boolean withPolicyOnly
    ) {
        /**
         * Creates a filter that includes all tokens.
         */
        public static TokenFilter all() {
            return new TokenFilter(false, false, false, false, false);
        }

        /**
         * Creates a filter for valid tokens only.
         */
        public static TokenFilter onlyValid() {
            return new TokenFilter(true, false, false, false, false);
        }

        /**
         * Creates a filter for active (non-revoked, non-expired) tokens.
         */
        public static TokenFilter onlyActive() {
            // Active here excludes revoked and expired tokens only. Tokens that have hit their
            // usage limit are kept, which differs from onlyValid().
            return new TokenFilter(false, true, true, false, false);
        }

        /**
         * Creates a filter for revoked tokens only.
         */
        public static TokenFilter onlyRevoked() {
            return new TokenFilter(false, false, false, true, false);
        }
    }

    /**
     * Statistics for a set of tokens.
     */
    public record TokenStatistics(
            long totalCount,
            long validCount,
            long revokedCount,
            long expiredCount,
            long usageLimitReachedCount,
            long revokedAndExpiredCount
    ) {
        /**
         * Gets the number of active tokens (not revoked or expired).
         */
        public long activeCount() {
            // A token that is both revoked and expired is added back once, so it is
            // subtracted only once.
            return totalCount - revokedCount - expiredCount + revokedAndExpiredCount;
        }

        /**
         * Gets the percentage of valid tokens.
         */
        public double validPercentage() {
            // An empty set gives 0.0 rather than NaN. With 3 valid tokens out of 4, the result is
            // 75.0, a percentage in the range 0 to 100.
            return totalCount > 0 ? (double) validCount / totalCount * 100.0 : 0.0;
        }
    }
}
