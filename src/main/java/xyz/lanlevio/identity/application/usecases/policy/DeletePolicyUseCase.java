package xyz.lanlevio.identity.application.usecases.policy;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.PolicyPort;

/**
 * Use case for deleting a signing policy.
 *
 * <p>This use case removes a policy from the policy provider.</p>
 *
 * <h3>Considerations</h3>
 * <ul>
 *   <li>Deleting a policy attached to identities may have varying effects on providers</li>
 *   <li>Consider revoking tokens before deleting policies</li>
 *   <li>Policy deletion may be permanent - ensure this is intended</li>
 * </ul>
 *
 * @see PolicyPort#deletePolicy(String)
 */
public class DeletePolicyUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeletePolicyUseCase.class);

    private final PolicyPort policyPort;

    /**
     * Creates a new DeletePolicyUseCase.
     *
     * @param policyPort the policy port for policy operations
     * @throws NullPointerException if policyPort is null
     */
    public DeletePolicyUseCase(PolicyPort policyPort) {
        this.policyPort = Objects.requireNonNull(policyPort, "Policy port cannot be null");
    }

    /**
     * Deletes a signing policy.
     *
     * @param policyId the ID of the policy to delete
     * @return a CompletableFuture containing the deletion result
     * @throws NullPointerException if policyId is null
     */
    public CompletableFuture<DeletePolicyResult> execute(String policyId) {
        Objects.requireNonNull(policyId, "Policy ID cannot be null");

        LOGGER.info("delete_policy_started policy_id={}", policyId);

        // Verify policy exists before deleting
        return policyPort.getPolicy(policyId)
            .thenCompose(optionalPolicy -> {
                // The existence check lets a missing policy return notFound without calling
                // deletePolicy, and it captures the name for the success result.
                if (optionalPolicy.isEmpty()) {
                    LOGGER.warn("delete_policy_rejected policy_id={} reason=not_found", policyId);
                    return CompletableFuture.completedFuture(
                        DeletePolicyResult.notFound(policyId)
                    );
                }

                String policyName = optionalPolicy.get().getName();

                // Delete the policy
                return policyPort.deletePolicy(policyId)
                    .thenApply(deleted -> {
                        // A false return from deletePolicy becomes a failure result, not an
                        // exception.
                        if (deleted) {
                            return DeletePolicyResult.success(policyId, policyName);
                        } else {
                            return DeletePolicyResult.failure(
                                policyId,
                                "Policy deletion returned false. Policy may have already been deleted."
                            );
                        }
                    });
            })
            .whenComplete((result, error) -> {
                // whenComplete runs before exceptionally, so thrown errors are logged first and
                // then converted into a failure result. Reordering the two would stop the errors
                // being logged as failures.
                if (error != null) {
                    LOGGER.error("delete_policy_failed policy_id={} error={}", policyId, error.getMessage(), error);
                } else if (result.success()) {
                    LOGGER.info("delete_policy_complete policy_id={} policy_name={}", policyId, result.policyName());
                } else {
                    LOGGER.warn("delete_policy_incomplete policy_id={} reason={}", policyId, result.errorMessage());
                }
            })
            .exceptionally(error ->
                DeletePolicyResult.failure(policyId, error.getMessage())
            );
    }

    /**
     * Result of policy deletion.
     *
     * @param success true if the deletion was successful
     * @param policyId the ID of the deleted policy
     * @param policyName the name of the deleted policy (if available)
     * @param errorMessage error message (if failed)
     */
    public record DeletePolicyResult(
        boolean success,
        String policyId,
        String policyName,
        String errorMessage
    ) {
        /**
         * Creates a successful result.
         *
         * @param policyId the ID of the deleted policy
         * @param policyName the name of the deleted policy
         * @return a success result
         */
        public static DeletePolicyResult success(String policyId, String policyName) {
            return new DeletePolicyResult(true, policyId, policyName, null);
        }

        /**
         * Creates a not found result.
         *
         * @param policyId the policy ID that was not found
         * @return a not found result
         */
        public static DeletePolicyResult notFound(String policyId) {
            return new DeletePolicyResult(
                false,
                policyId,
                null,
                "Policy not found: " + policyId
            );
        }

        /**
         * Creates a failure result.
         *
         * @param policyId the policy ID
         * @param errorMessage the error message
         * @return a failure result
         */
        public static DeletePolicyResult failure(String policyId, String errorMessage) {
            return new DeletePolicyResult(false, policyId, null, errorMessage);
        }

        /**
         * Check if the result indicates the policy was not found.
         *
         * @return true if not found
         */
        public boolean isNotFound() {
            // This does a lowercase substring match. It is true for notFound results and also for
            // any failure message containing "not found", including provider messages.
            return !success && errorMessage != null && errorMessage.contains("not found");
        }
    }
}
