package xyz.lanlevio.identity.application.usecases.policy;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.domain.SigningPolicy;

/**
 * Use case for attaching a signing policy to an identity.
 *
 * <p>This use case establishes the relationship between a signing policy and a specific
 * identity.</p>
 *
 * <h3>Process</h3>
 * <ol>
 *   <li>Verify identity exists</li>
 *   <li>Verify policy exists</li>
 *   <li>Verify policy is valid (active and not expired)</li>
 *   <li>Attach policy to identity</li>
 * </ol>
 *
 * <h3>Validation</h3>
 * <p>Only valid policies (active and not expired) can be attached to identities.</p>
 *
 * @see PolicyPort#attachPolicyToKey(String, String)
 */
public class AttachPolicyToKeyUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(AttachPolicyToKeyUseCase.class);

    private final PolicyPort policyPort;
    private final BunkerConnectionPort connectionPort;

    /**
     * Creates a new AttachPolicyToKeyUseCase.
     *
     * @param policyPort the policy port for policy operations
     * @param connectionPort the bunker connection port for key operations
     * @throws NullPointerException if either port is null
     */
    public AttachPolicyToKeyUseCase(PolicyPort policyPort, BunkerConnectionPort connectionPort) {
        this.policyPort = Objects.requireNonNull(policyPort, "Policy port cannot be null");
        this.connectionPort = Objects.requireNonNull(connectionPort, "Connection port cannot be null");
    }

    /**
     * Attaches a policy to a identity.
     *
     * @param policyId the ID of the policy to attach
     * @param keyName the name of the identity
     * @return a CompletableFuture containing the result
     * @throws NullPointerException if any parameter is null
     */
    public CompletableFuture<AttachPolicyResult> execute(String policyId, String keyName) {
        Objects.requireNonNull(policyId, "Policy ID cannot be null");
        Objects.requireNonNull(keyName, "Key name cannot be null");

        LOGGER.info("attach_policy_started policy_id={} key_name={}", policyId, keyName);

        // Verify identity exists
        return connectionPort.getKey(keyName)
            .thenCompose(optionalIdentity -> {
                // The key lookup runs before the policy lookup, so a missing key is reported even
                // when the policy is also missing, and getPolicy is never called in that case.
                if (optionalIdentity.isEmpty()) {
                    LOGGER.warn("attach_policy_rejected policy_id={} key_name={} reason=key_not_found", policyId, keyName);
                    return CompletableFuture.completedFuture(
                        AttachPolicyResult.keyNotFound(policyId, keyName)
                    );
                }

                // Verify policy exists
                return policyPort.getPolicy(policyId)
                    .thenCompose(optionalPolicy -> handlePolicyLookup(policyId, keyName, optionalPolicy));
            })
            .exceptionally(error -> {
                // This converts any exception from either lookup into a failure result, so the
                // returned future completes normally and callers never see the exception.
                String errorMsg = formatErrorMessage("Failed to attach policy to key", error);
                return AttachPolicyResult.failure(policyId, keyName, errorMsg);
            })
            .whenComplete((result, error) -> {
                // Because exceptionally above already recovered, error is null here in practice,
                // and every failure is logged through the incomplete branch instead.
                if (error != null) {
                    LOGGER.error("attach_policy_failed policy_id={} key_name={} error={}", policyId, keyName, error.getMessage(), error);
                } else if (result.success()) {
                    LOGGER.info("attach_policy_complete policy_id={} key_name={}", policyId, keyName);
                } else {
                    LOGGER.warn("attach_policy_incomplete policy_id={} key_name={} message={}", policyId, keyName, result.message());
                }
            });
    }

    private CompletableFuture<AttachPolicyResult> handlePolicyLookup(String policyId,
                                                                     String keyName,
                                                                     Optional<SigningPolicy> optionalPolicy) {
        if (optionalPolicy.isEmpty()) {
            LOGGER.warn("attach_policy_rejected policy_id={} key_name={} reason=policy_not_found", policyId, keyName);
            return CompletableFuture.completedFuture(
                AttachPolicyResult.policyNotFound(policyId, keyName)
            );
        }

        // Verify policy is valid
        SigningPolicy policy = optionalPolicy.get();
        // isValid covers both the active flag and expiry, so a policy that is inactive and one
        // that has expired both get the same policyInvalid result.
        if (!policy.isValid()) {
            LOGGER.warn("attach_policy_rejected policy_id={} key_name={} reason=policy_invalid", policyId, keyName);
            return CompletableFuture.completedFuture(
                AttachPolicyResult.policyInvalid(policyId, keyName)
            );
        }

        // Attach policy to identity
        return policyPort.attachPolicyToKey(policyId, keyName)
            .thenApply(v -> AttachPolicyResult.success(policyId, keyName, policy.getName()))
            .exceptionally(error -> {
                // This catches only failures of attachPolicyToKey itself. Failures in getPolicy
                // propagate up to the outer exceptionally in execute.
                String errorMsg = formatErrorMessage("Failed to attach policy to key", error);
                return AttachPolicyResult.failure(policyId, keyName, errorMsg);
            });
    }

    private String formatErrorMessage(String whatHappened, Throwable error) {
        // The cause's message is preferred because CompletableFuture stages usually wrap the real
        // exception in a CompletionException, whose own message is just the class name and text of
        // the cause.
        String cause = error.getCause() != null ? error.getCause().getMessage() : error.getMessage();
        // A null or blank message falls back to fixed text, so the result never reads ". null." or
        // ". .".
        String why = cause != null && !cause.isBlank() ? cause : "Unknown error occurred";
        return whatHappened + ". " + why + ". Suggestion: Check bunker connectivity and retry the attachment.";
    }

    /**
     * Result of attaching a policy to a identity.
     *
     * @param success true if the attachment was successful
     * @param policyId the policy ID that was attempted
     * @param keyName the identity name that was targeted
     * @param policyName the policy name (if available)
     * @param message result message with actionable guidance
     */
    public record AttachPolicyResult(
        boolean success,
        String policyId,
        String keyName,
        String policyName,
        String message
    ) {
        /**
         * Creates a successful result.
         *
         * @param policyId the policy ID
         * @param keyName the identity name
         * @param policyName the policy name
         * @return a success result
         */
        public static AttachPolicyResult success(String policyId, String keyName, String policyName) {
            // policyName comes from the looked-up policy, while the message names only the IDs.
            // Failure factories set policyName to null.
            return new AttachPolicyResult(
                true,
                policyId,
                keyName,
                policyName,
                "Policy '" + policyId + "' attached to key '" + keyName + "'. " +
                    "Suggestion: Issue or refresh access tokens if they should enforce this policy."
            );
        }

        /**
         * Creates a failure result for policy not found.
         *
         * @param policyId the policy ID
         * @param keyName the identity name
         * @return a failure result
         */
        public static AttachPolicyResult policyNotFound(String policyId, String keyName) {
            return new AttachPolicyResult(
                false,
                policyId,
                keyName,
                null,
                "Failed to attach policy to key. Policy not found: " + policyId + ". " +
                    "Suggestion: Verify the policy ID or create the policy first."
            );
        }

        /**
         * Creates a failure result for identity not found.
         *
         * @param policyId the policy ID
         * @param keyName the identity name
         * @return a failure result
         */
        public static AttachPolicyResult keyNotFound(String policyId, String keyName) {
            return new AttachPolicyResult(
                false,
                policyId,
                keyName,
                null,
                "Failed to attach policy to key. Identity not found: " + keyName + ". " +
                    "Suggestion: Create the bunker key or confirm the key name."
            );
        }

        /**
         * Creates a failure result for invalid policy.
         *
         * @param policyId the policy ID
         * @param keyName the identity name
         * @return a failure result
         */
        public static AttachPolicyResult policyInvalid(String policyId, String keyName) {
            return new AttachPolicyResult(
                false,
                policyId,
                keyName,
                null,
                "Failed to attach policy to key. Policy is inactive or expired. " +
                    "Suggestion: Activate the policy or create a new one before attaching."
            );
        }

        /**
         * Creates a generic failure result.
         *
         * @param policyId the policy ID
         * @param keyName the identity name
         * @param message failure message
         * @return a failure result
         */
        public static AttachPolicyResult failure(String policyId, String keyName, String message) {
            return new AttachPolicyResult(false, policyId, keyName, null, message);
        }

        /**
         * Check if the result indicates policy not found.
         *
         * @return true if policy was not found
         */
        public boolean isPolicyNotFound() {
            // The result kind is detected by substring, so these predicates depend on the exact
            // wording used by the factories above. A failure message from formatErrorMessage that
            // happens to contain the same phrase will match too.
            return !success && message != null && message.contains("Policy not found");
        }

        /**
         * Check if the result indicates identity not found.
         *
         * @return true if identity was not found
         */
        public boolean isKeyNotFound() {
            // This matches the text "Identity not found" produced by keyNotFound, not the word
            // "key".
            return !success && message != null && message.contains("Identity not found");
        }

        /**
         * Check if the result indicates invalid policy.
         *
         * @return true if policy is invalid
         */
        public boolean isPolicyInvalid() {
            // This matches the text "inactive or expired" produced by policyInvalid.
            return !success && message != null && message.contains("inactive or expired");
        }
    }
}
