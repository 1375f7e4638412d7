package xyz.lanlevio.identity.application.usecases.policy;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.domain.PolicyRule;
import xyz.lanlevio.identity.domain.SigningPolicy;

/**
 * Use case for creating a new signing policy.
 *
 * <p>This use case handles the creation of signing policies that define which operations
 * identities bound to the policy may perform.</p>
 *
 * <h3>Process</h3>
 * <ol>
 *   <li>Validate policy parameters</li>
 *   <li>Build policy with rules</li>
 *   <li>Create policy via provider</li>
 * </ol>
 *
 * @see PolicyPort
 * @see SigningPolicy
 */
public class CreatePolicyUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreatePolicyUseCase.class);

    private final PolicyPort policyPort;

    /**
     * Creates a new CreatePolicyUseCase.
     *
     * @param policyPort the policy port for policy operations
     * @throws NullPointerException if policyPort is null
     */
    public CreatePolicyUseCase(PolicyPort policyPort) {
        this.policyPort = Objects.requireNonNull(policyPort, "Policy port cannot be null");
    }

    /**
     * Creates a new signing policy.
     *
     * @param request the policy creation request
     * @return a CompletableFuture containing the created policy
     * @throws NullPointerException if request is null
     */
    public CompletableFuture<SigningPolicy> execute(CreatePolicyRequest request) {
        Objects.requireNonNull(request, "Request cannot be null");

        // rules may be null, and that is logged as a count of zero rather than throwing.
        LOGGER.info(
            "create_policy_started policy_name={} rules_count={} has_expiration={}",
            request.name(),
            request.rules() != null ? request.rules().size() : 0,
            request.expiration() != null
        );

        // Build the policy
        SigningPolicy policy = buildPolicy(request);

        // Create via provider
        return policyPort.createPolicy(policy).whenComplete((created, error) -> {
            if (error != null) {
                LOGGER.error("create_policy_failed policy_name={} error={}", request.name(), error.getMessage(), error);
            } else {
                LOGGER.info(
                    "create_policy_complete policy_id={} policy_name={} rules_count={}",
                    created.getId(),
                    created.getName(),
                    created.getRuleCount()
                );
            }
        });
    }

    /**
     * The rules are applied before the expiration. Each step reassigns policy because addRule and
     * withExpiration return a value that must replace the current one.
     */
    private SigningPolicy buildPolicy(CreatePolicyRequest request) {
        // Start with empty policy
        SigningPolicy policy = new SigningPolicy(request.name(), request.description());

        // Add rules
        if (request.rules() != null) {
            for (PolicyRule rule : request.rules()) {
                policy = policy.addRule(rule);
            }
        }

        // Set expiration
        if (request.expiration() != null) {
            // Expiration is a Duration, not an Instant, so it is relative to the time
            // withExpiration is applied.
            policy = policy.withExpiration(request.expiration());
        }

        return policy;
    }

    /**
     * Request parameters for creating a policy.
     *
     * @param name the policy name
     * @param description optional policy description
     * @param rules the policy rules
     * @param expiration optional expiration duration from now
     */
    public record CreatePolicyRequest(
        String name,
        String description,
        List<PolicyRule> rules,
        Duration expiration
    ) {
        /**
         * Creates a simplified request with minimal parameters.
         *
         * @param name the policy name
         */
        public CreatePolicyRequest(String name) {
            this(name, null, null, null);
        }

        /**
         * Creates a request with rules.
         *
         * @param name the policy name
         * @param rules the policy rules
         */
        public CreatePolicyRequest(String name, List<PolicyRule> rules) {
            this(name, null, rules, null);
        }

        /**
         * Validates the request.
         *
         * @throws NullPointerException if name is null
         * @throws IllegalArgumentException if name is empty
         */
        public CreatePolicyRequest {
            Objects.requireNonNull(name, "Policy name cannot be null");
            // The check trims first, so a whitespace-only name such as "  " is rejected as empty.
            // A name with outer spaces is kept unchanged.
            if (name.trim().isEmpty()) {
                throw new IllegalArgumentException("Policy name cannot be empty");
            }
        }
    }

    /**
     * Result of policy creation.
     *
     * @param success true if the creation was successful
     * @param policy the created policy (if successful)
     * @param errorMessage error message (if failed)
     */
    public record CreatePolicyResult(
        boolean success,
        SigningPolicy policy,
        String errorMessage
    ) {
        /**
         * Creates a successful result.
         *
         * @param policy the created policy
         * @return a success result
         */
        public static CreatePolicyResult success(SigningPolicy policy) {
            // CreatePolicyResult is not produced by execute, which returns SigningPolicy. These
            // factories only guarantee the success/policy and failure/message pairing.
            Objects.requireNonNull(policy, "Policy cannot be null for success result");
            return new CreatePolicyResult(true, policy, null);
        }

        /**
         * Creates a failure result.
         *
         * @param errorMessage the error message
         * @return a failure result
         */
        public static CreatePolicyResult failure(String errorMessage) {
            Objects.requireNonNull(errorMessage, "Error message cannot be null for failure result");
            return new CreatePolicyResult(false, null, errorMessage);
        }
    }
}
