package xyz.lanlevio.identity.application.usecases.token;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.domain.AccessToken;

/**
 * Use case for revoking an access token.
 * <p>
 * This use case handles the revocation of access tokens,
 * either one by one or all tokens of a key at once.
 *
 */
public class RevokeAccessTokenUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(RevokeAccessTokenUseCase.class);

    private final TokenPort tokenPort;

    /**
     * Constructs a revoke access token use case.
     *
     * @param tokenPort token port
     */
    public RevokeAccessTokenUseCase(TokenPort tokenPort) {
        this.tokenPort = Objects.requireNonNull(tokenPort, "Token port cannot be null");
    }

    /**
     * Revokes an access token.
     * <p>
     * A token that is already revoked is reported as such without
     * calling the token port again.
     * </p>
     *
     * @param tokenId token ID to revoke
     * @return CompletableFuture with revoke result
     */
    public CompletableFuture<RevokeTokenResult> execute(String tokenId) {
        Objects.requireNonNull(tokenId, "Token ID cannot be null");

        LOGGER.info("revoke_token_started token_id={}", tokenId);

        // The lookup runs first so that a missing token and an already revoked token get their own
        // results and never reach revokeToken.
        return tokenPort.getToken(tokenId)
            .thenCompose(optionalToken -> {
                if (optionalToken.isEmpty()) {
                    LOGGER.warn("revoke_token_rejected token_id={} reason=not_found", tokenId);
                    return CompletableFuture.completedFuture(
                        RevokeTokenResult.notFound(tokenId));
                }

                AccessToken token = optionalToken.get();
                String keyName = token.getKeyName();
                String clientName = token.getClientName();

                // Check if already revoked
                if (token.isRevoked()) {
                    LOGGER.info("revoke_token_skipped token_id={} reason=already_revoked", tokenId);
                    return CompletableFuture.completedFuture(
                        RevokeTokenResult.alreadyRevoked(tokenId, keyName, clientName));
                }

                return tokenPort.revokeToken(tokenId)
                    .thenApply(revoked -> {
                        // A false from the port is turned into a failure result without key or
                        // client name, unlike the alreadyRevoked path.
                        if (revoked) {
                            return RevokeTokenResult.success(tokenId, keyName, clientName);
                        } else {
                            return RevokeTokenResult.failure(tokenId,
                                "Token revocation returned false. Token may have already been revoked.");
                        }
                    });
            })
            .whenComplete((result, error) -> {
                if (error != null) {
                    LOGGER.error("revoke_token_failed token_id={} error={}",
                        tokenId, error.getMessage(), error);
                } else if (result.success()) {
                    LOGGER.info("revoke_token_complete token_id={} key_name={} client_name={}",
                        tokenId, result.keyName(), result.clientName());
                }
            })
            .exceptionally(error -> RevokeTokenResult.failure(tokenId, error.getMessage()));
    }

    /**
     * Revokes all tokens for a specific key.
     * <p>
     * Tokens that are already revoked are skipped.
     * </p>
     *
     * @param keyName key name
     * @return CompletableFuture with bulk revoke result
     */
    public CompletableFuture<BulkRevokeResult> revokeAllForKey(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");

        LOGGER.info("revoke_all_tokens_started key_name={}", keyName);

        return tokenPort.listTokens(keyName)
            .thenCompose(tokens -> {
                // Filter out already revoked tokens
                List<AccessToken> activeTokens = tokens.stream()
                    .filter(t -> !t.isRevoked())
                    .toList();

                // With no active tokens the result is 0 attempted and 0 revoked, which
                // isFullSuccess reports as true.
                if (activeTokens.isEmpty()) {
                    return CompletableFuture.completedFuture(
                        new BulkRevokeResult(keyName, 0, 0, null));
                }

                // Revoke all active tokens
                List<CompletableFuture<Boolean>> futures = activeTokens.stream()
                    .map(t -> tokenPort.revokeToken(t.getId())
                        .exceptionally(e -> false))
                    .toList();

                // All revokes run at once; join below cannot block or throw because allOf has
                // completed and each future already absorbs its exception.
                return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                    .thenApply(v -> {
                        long successCount = futures.stream()
                            .map(CompletableFuture::join)
                            .filter(Boolean::booleanValue)
                            .count();

                        // Example: 5 active tokens with 3 revokes returning true gives attempted 5
                        // and revoked 3, a partial success.
                        return new BulkRevokeResult(keyName, activeTokens.size(), (int) successCount, null);
                    });
            })
            .whenComplete((result, error) -> {
                if (error != null) {
                    LOGGER.error("revoke_all_tokens_failed key_name={} error={}",
                        keyName, error.getMessage(), error);
                } else {
                    LOGGER.info("revoke_all_tokens_complete key_name={} attempted={} revoked={}",
                        keyName, result.attempted(), result.revoked());
                }
            });
    }

    /**
     * Result of a token revocation operation.
     *
     * @param success whether operation succeeded
     * @param tokenId token ID
     * @param keyName associated key name
     * @param clientName client name
     * @param errorMessage error message if failed
     * @param alreadyRevoked whether token was already revoked
     */
    public record RevokeTokenResult(
        boolean success,
        String tokenId,
        String keyName,
        String clientName,
        String errorMessage,
        boolean alreadyRevoked
    ) {
        public static RevokeTokenResult success(String tokenId, String keyName, String clientName) {
            return new RevokeTokenResult(true, tokenId, keyName, clientName, null, false);
        }

        public static RevokeTokenResult notFound(String tokenId) {
            return new RevokeTokenResult(false, tokenId, null, null,
                "Token not found: " + tokenId, false);
        }

        public static RevokeTokenResult alreadyRevoked(String tokenId, String keyName, String clientName) {
            return new RevokeTokenResult(true, tokenId, keyName, clientName,
                "Token was already revoked", true);
        }

        public static RevokeTokenResult failure(String tokenId, String errorMessage) {
            return new RevokeTokenResult(false, tokenId, null, null, errorMessage, false);
        }

        /**
         * Checks if the token was not found.
         *
         * @return true if not found
         */
        public boolean isNotFound() {
            // Not found is told apart by the message text, so it depends on the wording "Token not
            // found: " used in notFound.
            return !success && errorMessage != null && errorMessage.contains("not found");
        }
    }

    /**
     * Result of a bulk token revocation operation.
     *
     * @param keyName key name
     * @param attempted number of tokens attempted to revoke
     * @param revoked number of tokens successfully revoked
     * @param error error message if operation failed completely
     */
    public record BulkRevokeResult(
        String keyName,
        int attempted,
        int revoked,
        String error
    ) {
        /**
         * Checks if all operations succeeded.
         *
         * @return true if all tokens were revoked
         */
        public boolean isFullSuccess() {
            // For a result of 0 attempted and 0 revoked this is true while isPartialSuccess is
            // false.
            return error == null && attempted == revoked;
        }

        /**
         * Checks if only some of the tokens were revoked.
         *
         * @return true if at least one token was revoked and at least one failed
         */
        public boolean isPartialSuccess() {
            // Zero revoked out of any number attempted is neither full nor partial success.
            return revoked > 0 && revoked < attempted;
        }
    }
}
