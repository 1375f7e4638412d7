package xyz.lanlevio.identity.application.usecases.token;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.domain.AccessToken;

/**
 * Use case for creating access tokens with policy assignment.
 *
 * <p>This use case encapsulates the business logic for creating access tokens
 * with optional policy assignment and lifetime configuration.
 *
 * <p><b>Features:</b>
 * <ul>
 *   <li>Create tokens for existing keys</li>
 *   <li>Optional policy assignment to enforce access control</li>
 *   <li>Configurable token lifetimes</li>
 *   <li>Detailed observability logging</li>
 *   <li>Error handling with suggestions</li>
 * </ul>
 *
 * @see TokenPort
 * @see AccessToken
 * @see PolicyPort
 */
public class CreateAccessTokenUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateAccessTokenUseCase.class);

    private final TokenPort tokenPort;
    private final BunkerConnectionPort connectionPort;
    private final PolicyPort policyPort; // Optional

    /**
     * Constructs the use case with required dependencies.
     *
     * @param tokenPort      the token creation port
     * @param connectionPort the bunker connection port for key lookup
     * @param policyPort     the policy query port (may be null if policies not supported)
     */
    public CreateAccessTokenUseCase(
            TokenPort tokenPort,
            BunkerConnectionPort connectionPort,
            PolicyPort policyPort
    ) {
        this.tokenPort = Objects.requireNonNull(tokenPort, "Token port cannot be null");
        this.connectionPort = Objects.requireNonNull(connectionPort, "Connection port cannot be null");
        this.policyPort = policyPort; // May be null
    }

    /**
     * Creates an access token for a key with optional policy assignment.
     *
     * <p>This method validates that the key exists, optionally validates the policy,
     * and creates the token in bunker.
     *
     * @param request the token creation request
     * @return a future containing the created AccessToken
     */
    public CompletableFuture<AccessToken> execute(CreateTokenRequest request) {
        Objects.requireNonNull(request, "Request cannot be null");

        LOGGER.info(
                "create_token_started key_name={} client_name={} has_policy={} has_lifetime={}",
                request.keyName(),
                request.clientName(),
                request.policyId() != null,
                request.lifetime() != null
        );

        // The key lookup always runs first, so a missing key is reported before the policy is
        // fetched and before any token is created.
        return connectionPort.getKey(request.keyName())
                .thenCompose(optionalKey -> {
                    if (optionalKey.isEmpty()) {
                        LOGGER.warn(
                                "create_token_rejected key_name={} reason=key_not_found",
                                request.keyName()
                        );
                        return CompletableFuture.failedFuture(
                                new IdentityException(
                                        "Key not found: " + request.keyName() + ". " +
                                        "Suggestion: Create the key first or verify the key name is correct."
                                )
                        );
                    }
                    // validatePolicy returns the same request object unchanged. The next stage
                    // passes it along only so that a failed policy check stops the chain before a
                    // token is created.
                    return validatePolicy(request);
                })
                .thenCompose(validatedRequest -> createTokenInBunker(validatedRequest))
                .whenComplete((token, error) -> {
                    // Errors raised inside thenCompose or thenApply usually reach this handler
                    // wrapped in a CompletionException. The logged message may therefore carry the
                    // wrapper text, not the bare IdentityException message.
                    if (error != null) {
                        LOGGER.error(
                                "create_token_failed key_name={} client_name={} error={}",
                                request.keyName(),
                                request.clientName(),
                                error.getMessage(),
                                error
                        );
                    } else {
                        LOGGER.info(
                                "create_token_complete token_id={} key_name={} client_name={}",
                                token.getId(),
                                token.getKeyName(),
                                token.getClientName()
                        );
                    }
                });
    }

    /**
     * Validates the policy if specified in the request.
     */
    private CompletableFuture<CreateTokenRequest> validatePolicy(CreateTokenRequest request) {
        // A policyId with no PolicyPort is not rejected here. The token is still created and
        // policyId is passed on to tokenPort unchecked.
        if (request.policyId() == null || policyPort == null) {
            return CompletableFuture.completedFuture(request);
        }

        return policyPort.getPolicy(request.policyId())
                .thenApply(optionalPolicy -> {
                    if (optionalPolicy.isEmpty()) {
                        LOGGER.warn(
                                "create_token_rejected policy_id={} reason=policy_not_found",
                                request.policyId()
                        );
                        // Throwing inside thenApply fails the returned future, which skips token
                        // creation.
                        throw new IdentityException(
                                "Policy not found: " + request.policyId() + ". " +
                                "Suggestion: Verify the policy ID or create the policy first."
                        );
                    }

                    // An existing policy is accepted only if isValid() is true. Any other state
                    // rejects the request.
                    if (!optionalPolicy.get().isValid()) {
                        LOGGER.warn(
                                "create_token_rejected policy_id={} reason=policy_invalid",
                                request.policyId()
                        );
                        throw new IdentityException(
                                "Policy is not valid: " + request.policyId() + ". " +
                                "Suggestion: The policy may be expired or inactive. Check policy status."
                        );
                    }

                    return request;
                });
    }

    /**
     * Creates the token in bunker.
     */
    private CompletableFuture<AccessToken> createTokenInBunker(CreateTokenRequest request) {
        return tokenPort.createToken(
                request.keyName(),
                request.clientName(),
                request.policyId(),
                request.lifetime()
        )
        .exceptionally(error -> {
            throw new IdentityException(
                    "Failed to create token for '" + request.keyName() + "': " + error.getMessage() +
                    ". Suggestion: Check bunker connectivity and verify you have permission to create tokens.",
                    error
            );
        });
    }

    /**
     * Immutable request for creating an access token.
     */
    public record CreateTokenRequest(
            String keyName,
            String clientName,
            String policyId,
            Duration lifetime
    ) {

        /**
         * Blank names are rejected as well as null ones. Both "" and "   " fail because the value
         * is trimmed before the emptiness check. policyId and lifetime may be null, which means no
         * policy or no set lifetime.
         */
        public CreateTokenRequest {
            Objects.requireNonNull(keyName, "Key name cannot be null");
            Objects.requireNonNull(clientName, "Client name cannot be null");

            if (keyName.trim().isEmpty()) {
                throw new IllegalArgumentException("Key name cannot be empty");
            }
            if (clientName.trim().isEmpty()) {
                throw new IllegalArgumentException("Client name cannot be empty");
            }
        }

        /**
         * Creates a minimal request without policy or lifetime.
         */
        public CreateTokenRequest(String keyName, String clientName) {
            this(keyName, clientName, null, null);
        }

        /**
         * Creates a request with lifetime but no policy.
         */
        public CreateTokenRequest(String keyName, String clientName, Duration lifetime) {
            this(keyName, clientName, null, lifetime);
        }
    }

    /**
     * Result wrapper for token creation operations.
     */
    public record CreateTokenResult(
            boolean success,
            AccessToken token,
            String connectionString,
            String errorMessage
    ) {
        public static CreateTokenResult success(AccessToken token) {
            Objects.requireNonNull(token, "Token cannot be null for success result");
            // A successful token may carry no connection string. In that case the field is null,
            // not an empty Optional.
            return new CreateTokenResult(true, token, token.getConnectionString().orElse(null), null);
        }

        public static CreateTokenResult failure(String errorMessage) {
            Objects.requireNonNull(errorMessage, "Error message cannot be null for failure result");
            return new CreateTokenResult(false, null, null, errorMessage);
        }
    }
}
