package xyz.lanlevio.identity.application.usecases.policy;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.domain.PolicyRule;
import xyz.lanlevio.identity.domain.SigningPolicy;

/**
 * Use case for updating an existing signing policy.
 *
 * <p>This use case allows updating policy properties such as name, description,
 * rules, expiration, or active status.</p>
 *
 * <h3>Updateable Fields</h3>
 * <ul>
 *   <li>Name and description</li>
 *   <li>Rules (complete replacement)</li>
 *   <li>Expiration time</li>
 *   <li>Active status</li>
 * </ul>
 *
 * <h3>Considerations</h3>
 * <ul>
 *   <li>Policy updates may not immediately affect existing tokens</li>
 *   <li>Identities may need to refresh tokens to apply policy changes</li>
 *   <li>Consider active identities before deactivating policies</li>
 * </ul>
 *
 * @see PolicyPort
 * @see SigningPolicy
 */
public class UpdatePolicyUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdatePolicyUseCase.class);

    private final PolicyPort policyPort;

    /**
     * Creates a new UpdatePolicyUseCase.
     *
     * @param policyPort the policy port for policy operations
     * @throws NullPointerException if policyPort is null
     */
    public UpdatePolicyUseCase(PolicyPort policyPort) {
        this.policyPort = Objects.requireNonNull(policyPort, "Policy port cannot be null");
    }

    /**
     * Updates a signing policy.
     *
     * @param request the policy update request
     * @return a CompletableFuture containing the updated policy
     * @throws NullPointerException if request is null
     */
    public CompletableFuture<SigningPolicy> execute(UpdatePolicyRequest request) {
        Objects.requireNonNull(request, "Request cannot be null");

        LOGGER.info(
            "update_policy_started policy_id={}",
            request.policyId()
        );

        // First, retrieve the existing policy
        return policyPort.getPolicy(request.policyId())
            .thenCompose(optionalPolicy -> {
                // Unlike Attach and Delete, a missing policy here fails the future with
                // IdentityException instead of returning a result record.
                if (optionalPolicy.isEmpty()) {
                    LOGGER.warn("update_policy_rejected policy_id={} reason=not_found", request.policyId());
                    return CompletableFuture.failedFuture(
                        new IdentityException("Policy not found: " + request.policyId() + ". " +
                            "Suggestion: Verify the policy ID is correct or list all policies.")
                    );
                }

                SigningPolicy existingPolicy = optionalPolicy.get();

                // Apply updates to create modified policy
                SigningPolicy updatedPolicy = applyUpdates(existingPolicy, request);

                // Update via provider
                return policyPort.updatePolicy(updatedPolicy);
            })
            .whenComplete((updated, error) -> {
                if (error != null) {
                    LOGGER.error("update_policy_failed policy_id={} error={}", request.policyId(), error.getMessage(), error);
                } else {
                    LOGGER.info("update_policy_complete policy_id={} policy_name={}", updated.getId(), updated.getName());
                }
            });
    }

    /**
     * A null request field means "keep existing", so this path can never clear a description or
     * expiration back to null, or empty the rules by passing null. To empty the rules, pass an
     * empty list.
     */
    private SigningPolicy applyUpdates(SigningPolicy existing, UpdatePolicyRequest request) {
        // Determine values to use (updated or existing)
        String name = request.name() != null ? request.name() : existing.getName();
        String description = request.description() != null ? request.description() : existing.getDescription().orElse(null);
        List<PolicyRule> rules = request.rules() != null ? request.rules() : existing.getRules();
        Instant expiresAt = request.expiresAt() != null ? request.expiresAt() : existing.getExpiresAt().orElse(null);
        // active is a boxed Boolean, so null can mean "unchanged" while still allowing an explicit
        // false.
        boolean active = request.active() != null ? request.active() : existing.isActive();

        // Create updated policy
        return new SigningPolicy(
            existing.getId(), // Keep the same ID
            name,
            description,
            rules,
            existing.getCreatedAt(), // Keep original creation time
            expiresAt,
            active
        );
    }

    /**
     * Request parameters for updating a policy.
     * All fields except policyId are optional - only non-null values will be updated.
     *
     * @param policyId the policy ID to update (required)
     * @param name new policy name (optional)
     * @param description new description (optional)
     * @param rules new rules - complete replacement (optional)
     * @param expiresAt new expiration time (optional)
     * @param active new active status (optional)
     */
    public record UpdatePolicyRequest(
        String policyId,
        String name,
        String description,
        List<PolicyRule> rules,
        Instant expiresAt,
        Boolean active
    ) {
        /**
         * Validates the request.
         *
         * @throws NullPointerException if policyId is null
         * @throws IllegalArgumentException if policyId is empty
         */
        public UpdatePolicyRequest {
            Objects.requireNonNull(policyId, "Policy ID cannot be null");
            // A whitespace-only ID is rejected here, before any provider lookup.
            if (policyId.trim().isEmpty()) {
                throw new IllegalArgumentException("Policy ID cannot be empty");
            }
        }

        /**
         * Creates a request to update just the name.
         *
         * @param policyId the policy ID
         * @param newName the new name
         * @return an update request
         */
        public static UpdatePolicyRequest updateName(String policyId, String newName) {
            return new UpdatePolicyRequest(policyId, newName, null, null, null, null);
        }

        /**
         * Creates a request to activate or deactivate the policy.
         *
         * @param policyId the policy ID
         * @param active true to activate, false to deactivate
         * @return an update request
         */
        public static UpdatePolicyRequest updateActive(String policyId, boolean active) {
            return new UpdatePolicyRequest(policyId, null, null, null, null, active);
        }

        /**
         * Creates a request to update rules.
         *
         * @param policyId the policy ID
         * @param rules the new rules (replaces existing)
         * @return an update request
         */
        public static UpdatePolicyRequest updateRules(String policyId, List<PolicyRule> rules) {
            return new UpdatePolicyRequest(policyId, null, null, rules, null, null);
        }

        /**
         * Creates a request to update expiration.
         *
         * @param policyId the policy ID
         * @param expiresAt the new expiration time
         * @return an update request
         */
        public static UpdatePolicyRequest updateExpiration(String policyId, Instant expiresAt) {
            return new UpdatePolicyRequest(policyId, null, null, null, expiresAt, null);
        }
    }

    /**
     * Result of policy update.
     *
     * @param success true if the update was successful
     * @param policy the updated policy (if successful)
     * @param errorMessage error message (if failed)
     */
    public record UpdatePolicyResult(
        boolean success,
        SigningPolicy policy,
        String errorMessage
    ) {
        /**
         * Creates a successful result.
         *
         * @param policy the updated policy
         * @return a success result
         */
        public static UpdatePolicyResult success(SigningPolicy policy) {
            Objects.requireNonNull(policy, "Policy cannot be null for success result");
            return new UpdatePolicyResult(true, policy, null);
        }

        /**
         * Creates a failure result.
         *
         * @param errorMessage the error message
         * @return a failure result
         */
        public static UpdatePolicyResult failure(String errorMessage) {
            Objects.requireNonNull(errorMessage, "Error message cannot be null for failure result");
            return new UpdatePolicyResult(false, null, errorMessage);
        }
    }
}
