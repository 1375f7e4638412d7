/*
 * Reads token state through the shared TokenPort and turns it into reports for callers. execute
 * starts the stats lookup and the token-record lookup together and merges them into one
 * DetailedTokenStats. getValiditySummary turns one token record into a single TokenStatus,
 * checking conditions in a fixed priority order. isExpiringSoon and isUsageRunningLow read only
 * the stats and compare them with a caller-supplied threshold, answering false when nothing is
 * known. Port failures reach callers through the returned futures, and execute and
 * getValiditySummary also log them on the way.
 */
package xyz.lanlevio.identity.application.usecases.token;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.domain.AccessToken;

/**
 * Use case for retrieving detailed token statistics.
 *
 * <p>This use case combines data from TokenPort.getToken() and
 * TokenPort.getTokenStats() to provide comprehensive token information
 * including usage, validity, and expiration.
 *
 * @see TokenPort
 */
public class GetTokenStatsUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(GetTokenStatsUseCase.class);

    private final TokenPort tokenPort;

    /**
     * Constructs the use case with required dependencies.
     *
     * @param tokenPort the token port for token operations
     */
    public GetTokenStatsUseCase(TokenPort tokenPort) {
        // A missing port fails at construction, so no method has to guard against it later.
        this.tokenPort = Objects.requireNonNull(tokenPort, "Token port cannot be null");
    }

    /**
     * Retrieves detailed statistics for a token.
     *
     * @param tokenId the token ID
     * @return a future containing the detailed stats, or empty if token not found
     */
    public CompletableFuture<Optional<DetailedTokenStats>> execute(String tokenId) {
        Objects.requireNonNull(tokenId, "Token ID cannot be null");

        LOGGER.debug("get_token_stats_started token_id={}", tokenId);

        // Both port calls run before thenCombine is attached, so the two lookups can proceed at
        // the same time. thenCombine waits for both results, and if either future fails, the
        // combined future fails without running the merge lambda.
        return tokenPort.getTokenStats(tokenId)
                .thenCombine(
                        tokenPort.getToken(tokenId),
                        (statsOpt, tokenOpt) -> {
                            // Stats without a token record, or a record without stats, gives the
                            // same empty result as an unknown token, so callers cannot tell these
                            // cases apart.
                            if (statsOpt.isEmpty() || tokenOpt.isEmpty()) {
                                return Optional.<DetailedTokenStats>empty();
                            }

                            TokenPort.TokenStats stats = statsOpt.get();
                            AccessToken token = tokenOpt.get();

                            // A lastUsedAt of zero or less means never used and maps to null,
                            // while 1500 becomes an Instant 1.5 seconds after the epoch. A null
                            // timeUntilExpiry means no expiry, and 90000 ms becomes PT1M30S. The
                            // four status flags come from the AccessToken, not from the stats.
                            DetailedTokenStats detailed = new DetailedTokenStats(
                                    tokenId,
                                    token.getKeyName(),
                                    token.getClientName(),
                                    stats.usageCount(),
                                    stats.lastUsedAt() > 0 ? Instant.ofEpochMilli(stats.lastUsedAt()) : null,
                                    stats.remainingUsage(),
                                    stats.timeUntilExpiry() != null ? Duration.ofMillis(stats.timeUntilExpiry()) : null,
                                    token.isValid(),
                                    token.isRevoked(),
                                    token.isExpired(),
                                    token.isUsageLimitReached()
                            );

                            return Optional.of(detailed);
                        }
                )
                .whenComplete((stats, error) -> {
                    // whenComplete only observes the outcome, so a logged error still reaches the
                    // caller. stats is dereferenced only in the success branch, where it is a
                    // non-null Optional.
                    if (error != null) {
                        LOGGER.error(
                                "get_token_stats_failed token_id={} error={}",
                                tokenId,
                                error.getMessage(),
                                error
                        );
                    } else {
                        LOGGER.debug(
                                "get_token_stats_complete token_id={} found={}",
                                tokenId,
                                stats.isPresent()
                        );
                    }
                });
    }

    /**
     * Gets a human-readable summary of token validity.
     *
     * @param tokenId the token ID
     * @return a future containing the validity summary
     */
    public CompletableFuture<TokenValiditySummary> getValiditySummary(String tokenId) {
        Objects.requireNonNull(tokenId, "Token ID cannot be null");

        LOGGER.debug("get_validity_summary_started token_id={}", tokenId);

        return tokenPort.getToken(tokenId)
                .thenApply(tokenOpt -> {
                    if (tokenOpt.isEmpty()) {
                        return TokenValiditySummary.notFound(tokenId);
                    }

                    // The order of the checks below sets their priority: revoked, then expired,
                    // then usage limit, then valid. A token that is both revoked and expired
                    // therefore reports REVOKED.
                    AccessToken token = tokenOpt.get();

                    // Check various validity conditions
                    if (token.isRevoked()) {
                        return TokenValiditySummary.revoked(tokenId);
                    }

                    if (token.isExpired()) {
                        return TokenValiditySummary.expired(tokenId);
                    }

                    if (token.isUsageLimitReached()) {
                        return TokenValiditySummary.usageLimitReached(tokenId);
                    }

                    // Only the VALID summary carries remaining time and usage, and an empty
                    // Optional becomes null, meaning that limit is not set.
                    if (token.isValid()) {
                        return TokenValiditySummary.valid(
                                tokenId,
                                token.getTimeUntilExpiration().orElse(null),
                                token.getRemainingUsage().orElse(null)
                        );
                    }

                    // This is reached when isValid is false but none of the three specific flags
                    // is set.
                    return TokenValiditySummary.invalid(tokenId, "Unknown invalid state");
                })
                .whenComplete((summary, error) -> {
                    if (error != null) {
                        LOGGER.error(
                                "get_validity_summary_failed token_id={} error={}",
                                tokenId,
                                error.getMessage(),
                                error
                        );
                    } else {
                        LOGGER.debug(
                                "get_validity_summary_complete token_id={} status={}",
                                tokenId,
                                summary.status()
                        );
                    }
                });
    }

    /**
     * Checks if a token is approaching expiration.
     *
     * @param tokenId the token ID
     * @param warningThreshold the time threshold for warning (e.g., 1 hour)
     * @return a future containing true if token expires soon
     */
    public CompletableFuture<Boolean> isExpiringSoon(String tokenId, Duration warningThreshold) {
        Objects.requireNonNull(tokenId, "Token ID cannot be null");
        Objects.requireNonNull(warningThreshold, "Warning threshold cannot be null");

        // Only the stats are read here, so an unknown token returns false instead of an empty
        // result or an error.
        return tokenPort.getTokenStats(tokenId)
                .thenApply(statsOpt -> {
                    if (statsOpt.isEmpty()) {
                        return false;
                    }

                    TokenPort.TokenStats stats = statsOpt.get();

                    if (stats.timeUntilExpiry() == null) {
                        return false; // No expiration set
                    }

                    // The comparison is inclusive. With a threshold of one hour (3,600,000 ms), a
                    // timeUntilExpiry of exactly 3,600,000 returns true, and so does any value at
                    // or below zero.
                    return stats.timeUntilExpiry() <= warningThreshold.toMillis();
                });
    }

    /**
     * Checks if a token's usage is running low.
     *
     * @param tokenId the token ID
     * @param usageWarningThreshold the usage count threshold for warning
     * @return a future containing true if usage is running low
     */
    public CompletableFuture<Boolean> isUsageRunningLow(String tokenId, long usageWarningThreshold) {
        Objects.requireNonNull(tokenId, "Token ID cannot be null");

        // A negative threshold throws straight to the caller instead of producing a failed future.
        if (usageWarningThreshold < 0) {
            throw new IllegalArgumentException("Usage warning threshold cannot be negative");
        }

        return tokenPort.getTokenStats(tokenId)
                .thenApply(statsOpt -> {
                    if (statsOpt.isEmpty()) {
                        return false;
                    }

                    TokenPort.TokenStats stats = statsOpt.get();

                    if (stats.remainingUsage() == null) {
                        return false; // No usage limit set
                    }

                    // The comparison is inclusive. With a threshold of 5, a remaining usage of 5
                    // returns true and 6 returns false, and a threshold of 0 matches only when
                    // remaining usage is 0 or less.
                    return stats.remainingUsage() <= usageWarningThreshold;
                });
    }

    /**
     * Detailed token statistics.
     */
    public record DetailedTokenStats(
            String tokenId,
            String keyName,
            String clientName,
            long usageCount,
            Instant lastUsedAt,
            Long remainingUsage,
            Duration timeUntilExpiry,
            boolean isValid,
            boolean isRevoked,
            boolean isExpired,
            boolean isUsageLimitReached
    ) {
        /**
         * Gets a human-readable status description.
         */
        public String getStatusDescription() {
            // Same priority as getValiditySummary, so a token that is both revoked and expired is
            // described as Revoked.
            if (isRevoked) return "Revoked";
            if (isExpired) return "Expired";
            if (isUsageLimitReached) return "Usage limit reached";
            if (isValid) return "Valid";
            return "Invalid";
        }

        /**
         * Checks if token needs attention (expiring soon or low usage).
         */
        public boolean needsAttention(Duration expiryWarning, long usageWarning) {
            // Either condition is enough on its own, and both use inclusive bounds. expiryWarning
            // is only dereferenced when timeUntilExpiry is present, so it must be non-null for
            // tokens that have an expiry.
            if (timeUntilExpiry != null && timeUntilExpiry.compareTo(expiryWarning) <= 0) {
                return true;
            }
            return remainingUsage != null && remainingUsage <= usageWarning;
        }
    }

    /**
     * Summary of token validity status.
     */
    public record TokenValiditySummary(
            String tokenId,
            TokenStatus status,
            String statusMessage,
            Duration timeUntilExpiry,
            Long remainingUsage
    ) {
        /**
         * These are the statuses getValiditySummary can produce; NOT_FOUND is the only one without
         * a token behind it.
         */
        public enum TokenStatus {
            VALID,
            REVOKED,
            EXPIRED,
            USAGE_LIMIT_REACHED,
            INVALID,
            NOT_FOUND
        }

        public static TokenValiditySummary valid(String tokenId, Duration timeUntilExpiry, Long remainingUsage) {
            return new TokenValiditySummary(tokenId, TokenStatus.VALID, "Token is valid", timeUntilExpiry, remainingUsage);
        }

        public static TokenValiditySummary revoked(String tokenId) {
            return new TokenValiditySummary(tokenId, TokenStatus.REVOKED, "Token has been revoked", null, null);
        }

        /**
         * An expired summary reports zero remaining time rather than null, so callers can tell it
         * apart from a token with no expiry.
         */
        public static TokenValiditySummary expired(String tokenId) {
            return new TokenValiditySummary(tokenId, TokenStatus.EXPIRED, "Token has expired", Duration.ZERO, null);
        }

        public static TokenValiditySummary usageLimitReached(String tokenId) {
            // A usage-limited summary reports 0 remaining uses rather than null, which keeps it
            // distinct from a token that has no usage limit.
            return new TokenValiditySummary(tokenId, TokenStatus.USAGE_LIMIT_REACHED, "Token usage limit has been reached", null, 0L);
        }

        public static TokenValiditySummary invalid(String tokenId, String reason) {
            return new TokenValiditySummary(tokenId, TokenStatus.INVALID, reason, null, null);
        }

        public static TokenValiditySummary notFound(String tokenId) {
            return new TokenValiditySummary(tokenId, TokenStatus.NOT_FOUND, "Token not found", null, null);
        }

        /**
         * Depends only on status, so a summary counts as valid only when it was built through
         * valid().
         */
        public boolean isValid() {
            return status == TokenStatus.VALID;
        }
    }
}
