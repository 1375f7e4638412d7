/*
 * Manages signing policies by converting domain SigningPolicy and PolicyRule values to and from
 * the bunker SDK's policy and rule types, and forwarding each call to the PolicyManager of an
 * admin client. Every call fetches that client anew from the supplier, so no client or policy
 * state is kept between calls. Results come back as CompletableFutures whose success or failure is
 * logged with whenComplete without being altered. Update has no single SDK call: it reads the
 * stored policy, deletes it, creates the new one, and recreates the old one when that create
 * fails.
 */
package xyz.lanlevio.identity.infrastructure.bunker;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.domain.PolicyRule;
import xyz.lanlevio.identity.domain.SigningPolicy;
import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;
import xyz.lanlevio.nsecbunker.admin.policy.PolicyManager;
import xyz.lanlevio.nsecbunker.core.model.BunkerPolicy;

/**
 * Adapter implementation for PolicyPort using NSecBunker SDK.
 * <p>
 * This adapter provides policy management capabilities by delegating to the
 * NSecBunker Admin SDK. It translates between identity-backend-java domain
 * types and NSecBunker SDK types.
 * <p>
 * Each operation obtains the current admin client from the supplier.
 *
 * @see PolicyPort
 * @see NsecBunkerAdminClient
 */
public class BunkerPolicyAdapter implements PolicyPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(BunkerPolicyAdapter.class);

    /**
     * Read on each operation through getPolicyManager, so a replaced client takes effect on the
     * next call; within one update it is read up to four times.
     */
    private final Supplier<NsecBunkerAdminClient> clientSupplier;

    /**
     * Create a policy adapter with a client supplier.
     *
     * @param clientSupplier Supplier that provides the NsecBunkerAdminClient
     * @throws NullPointerException if clientSupplier is null
     */
    public BunkerPolicyAdapter(Supplier<NsecBunkerAdminClient> clientSupplier) {
        this.clientSupplier = Objects.requireNonNull(clientSupplier, "Client supplier cannot be null");
    }

    /**
     * Validates and logs before any remote call, then converts the domain policy, creates it and
     * converts the manager's result back, so the returned policy reflects what the manager
     * returned, such as its id, rather than the input object.
     */
    @Override
    public CompletableFuture<SigningPolicy> createPolicy(SigningPolicy policy) {
        // A null policy throws here synchronously instead of yielding a failed future.
        Objects.requireNonNull(policy, "Policy cannot be null");
        LOGGER.info("bunker_policy creating policy_name={}", policy.getName());

        BunkerPolicy bunkerPolicy = toBunkerPolicy(policy);

        // whenComplete only observes: the caller receives the same converted policy or the same
        // failure that reached this stage.
        return getPolicyManager().createPolicy(bunkerPolicy)
            .thenApply(this::toSigningPolicy)
            .whenComplete((created, error) -> {
                if (error == null) {
                    LOGGER.info("bunker_policy created policy_id={} policy_name={}",
                        created.getId(), created.getName());
                } else {
                    LOGGER.error("bunker_policy create_failed policy_name={} error={}",
                        policy.getName(), error.getMessage(), error);
                }
            });
    }

    /**
     * Wraps a found policy in Optional.of and turns every failure of the lookup, whatever its
     * cause, into Optional.empty, logged only at debug level.
     */
    @Override
    public CompletableFuture<Optional<SigningPolicy>> getPolicy(String policyId) {
        Objects.requireNonNull(policyId, "Policy ID cannot be null");
        LOGGER.debug("bunker_policy fetching policy_id={}", policyId);

        return getPolicyManager().getPolicy(policyId)
            .thenApply(bunkerPolicy -> Optional.of(toSigningPolicy(bunkerPolicy)))
            .exceptionally(error -> {
                LOGGER.debug("bunker_policy not_found policy_id={}", policyId);
                return Optional.empty();
            });
    }

    @Override
    public CompletableFuture<List<SigningPolicy>> listPolicies() {
        LOGGER.debug("bunker_policies listing");

        // Each bunker policy is converted in stream order, so the result keeps the manager's
        // ordering; an empty list yields an empty list and logs count=0.
        return getPolicyManager().listPolicies()
            .thenApply(policies -> policies.stream()
                .map(this::toSigningPolicy)
                .collect(Collectors.toList()))
            .whenComplete((policies, error) -> {
                if (error == null) {
                    LOGGER.debug("bunker_policies listed count={}", policies.size());
                } else {
                    LOGGER.error("bunker_policies list_failed error={}", error.getMessage(), error);
                }
            });
    }

    /**
     * Requires an id because the stored policy is looked up, deleted and recreated by it; if the
     * initial lookup fails, nothing is deleted and the future fails with that lookup error.
     */
    @Override
    public CompletableFuture<SigningPolicy> updatePolicy(SigningPolicy policy) {
        Objects.requireNonNull(policy, "Policy cannot be null");
        Objects.requireNonNull(policy.getId(), "Policy ID cannot be null for update");
        LOGGER.info("bunker_policy updating policy_id={} policy_name={}",
            policy.getId(), policy.getName());

        // Update is done by deleting and recreating the policy; the previous policy is created
        // again if the recreate fails
        return getPolicyManager().getPolicy(policy.getId())
            .thenCompose(previous -> getPolicyManager().deletePolicy(policy.getId())
                .thenCompose(deleted -> {
                    // Boolean.TRUE.equals treats both false and a null result as a failed delete,
                    // so creation is skipped and the future fails with IllegalStateException.
                    if (!Boolean.TRUE.equals(deleted)) {
                        throw new IllegalStateException("Policy could not be deleted: " + policy.getId());
                    }
                    BunkerPolicy bunkerPolicy = toBunkerPolicy(policy);
                    // handle always completes normally with an inner future: the created policy as
                    // is, or a recreate of the previous policy; thenCompose(result -> result)
                    // flattens it so the inner future's outcome becomes the outcome of the update.
                    return getPolicyManager().createPolicy(bunkerPolicy)
                        .handle((created, createError) -> createError == null
                            ? CompletableFuture.completedFuture(created)
                            : getPolicyManager().createPolicy(previous)
                                .<BunkerPolicy>thenApply(restored -> {
                                    // Runs only after the old policy was recreated, so a restored
                                    // update still fails, carrying the original create error; if
                                    // the restore itself fails, that error propagates instead and
                                    // this line never runs.
                                    throw new CompletionException(createError);
                                }))
                        .thenCompose(result -> result);
                }))
            .thenApply(this::toSigningPolicy)
            .whenComplete((updated, error) -> {
                if (error == null) {
                    LOGGER.info("bunker_policy updated policy_id={} policy_name={}",
                        updated.getId(), updated.getName());
                } else {
                    LOGGER.error("bunker_policy update_failed policy_id={} error={}",
                        policy.getId(), error.getMessage(), error);
                }
            });
    }

    /**
     * Passes the manager's Boolean through unchanged; a false result logs nothing, and only a
     * thrown or failed delete is logged as an error.
     */
    @Override
    public CompletableFuture<Boolean> deletePolicy(String policyId) {
        Objects.requireNonNull(policyId, "Policy ID cannot be null");
        LOGGER.info("bunker_policy deleting policy_id={}", policyId);

        return getPolicyManager().deletePolicy(policyId)
            .whenComplete((success, error) -> {
                if (error == null && success) {
                    LOGGER.info("bunker_policy deleted policy_id={}", policyId);
                } else if (error != null) {
                    LOGGER.error("bunker_policy delete_failed policy_id={} error={}",
                        policyId, error.getMessage(), error);
                }
            });
    }

    @Override
    public CompletableFuture<Void> attachPolicyToKey(String policyId, String keyName) {
        // Both arguments are checked eagerly, so a null throws NullPointerException to the caller
        // instead of being reported through the future.
        Objects.requireNonNull(policyId, "Policy ID cannot be null");
        Objects.requireNonNull(keyName, "Key name cannot be null");
        LOGGER.info("bunker_policy attaching policy_id={} key_name={}", policyId, keyName);

        // Not implemented: log warning and return completed future
        LOGGER.warn("bunker_policy attach_policy_to_key not_fully_implemented policy_id={} key_name={}",
            policyId, keyName);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> detachPolicyFromKey(String policyId, String keyName) {
        Objects.requireNonNull(policyId, "Policy ID cannot be null");
        Objects.requireNonNull(keyName, "Key name cannot be null");
        LOGGER.info("bunker_policy detaching policy_id={} key_name={}", policyId, keyName);

        // Not implemented: log warning and return completed future
        LOGGER.warn("bunker_policy detach_policy_from_key not_fully_implemented policy_id={} key_name={}",
            policyId, keyName);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<List<SigningPolicy>> listPoliciesForKey(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        LOGGER.debug("bunker_policies listing_for_key key_name={}", keyName);

        // Fall back to listing all policies
        LOGGER.warn("bunker_policies list_policies_for_key not_fully_implemented key_name={}", keyName);
        return listPolicies();
    }

    // ========== Helper Methods ==========

    /**
     * Convert identity-backend-java SigningPolicy to NSecBunker BunkerPolicy.
     */
    private BunkerPolicy toBunkerPolicy(SigningPolicy policy) {
        // Optional description and expiry become null for the SDK builder, while id, name,
        // creation time and active flag are copied directly.
        BunkerPolicy.BunkerPolicyBuilder builder = BunkerPolicy.builder()
            .id(policy.getId())
            .name(policy.getName())
            .description(policy.getDescription().orElse(null))
            .createdAt(policy.getCreatedAt())
            .expiresAt(policy.getExpiresAt().orElse(null))
            .active(policy.isActive());

        // Convert rules
        for (PolicyRule domainRule : policy.getRules()) {
            // Rules are added one at a time in the domain list's order, each converted by
            // toBunkerPolicyRule.
            builder.rule(toBunkerPolicyRule(domainRule));
        }

        return builder.build();
    }

    /**
     * Convert identity-backend-java PolicyRule to NSecBunker PolicyRule.
     */
    private xyz.lanlevio.nsecbunker.core.model.PolicyRule toBunkerPolicyRule(PolicyRule domainRule) {
        // isAllow chooses between exactly two SDK types, so any domain rule that does not allow
        // becomes DENY; method, event kind, max usage and description are set only when present,
        // while the current usage count is always copied.
        xyz.lanlevio.nsecbunker.core.model.PolicyRule.PolicyRuleBuilder builder =
            xyz.lanlevio.nsecbunker.core.model.PolicyRule.builder();

        // Set rule type
        if (domainRule.isAllow()) {
            builder.type(xyz.lanlevio.nsecbunker.core.model.PolicyRule.RuleType.ALLOW);
        } else {
            builder.type(xyz.lanlevio.nsecbunker.core.model.PolicyRule.RuleType.DENY);
        }

        // Set constraints
        domainRule.getMethod().ifPresent(builder::method);
        domainRule.getEventKind().ifPresent(builder::eventKind);
        domainRule.getMaxUsage().ifPresent(builder::maxUsage);
        builder.currentUsage(domainRule.getCurrentUsage());
        domainRule.getDescription().ifPresent(builder::description);

        return builder.build();
    }

    /**
     * Convert NSecBunker BunkerPolicy to identity-backend-java SigningPolicy.
     */
    private SigningPolicy toSigningPolicy(BunkerPolicy bunkerPolicy) {
        // Starts empty so that a policy for which hasRules is false yields an empty rule list
        // without calling getRules.
        List<PolicyRule> rules = new ArrayList<>();

        if (bunkerPolicy.hasRules()) {
            for (xyz.lanlevio.nsecbunker.core.model.PolicyRule bunkerRule : bunkerPolicy.getRules()) {
                rules.add(toDomainPolicyRule(bunkerRule));
            }
        }

        // A missing creation time is replaced by the conversion time, so converting the same
        // stored policy twice can give different createdAt values; description and expiry are
        // passed on as the SDK returns them.
        return new SigningPolicy(
            bunkerPolicy.getId(),
            bunkerPolicy.getName(),
            bunkerPolicy.getDescription(),
            rules,
            bunkerPolicy.getCreatedAt() != null ? bunkerPolicy.getCreatedAt() : Instant.now(),
            bunkerPolicy.getExpiresAt(),
            bunkerPolicy.isActive()
        );
    }

    /**
     * Convert NSecBunker PolicyRule to identity-backend-java PolicyRule.
     */
    private PolicyRule toDomainPolicyRule(xyz.lanlevio.nsecbunker.core.model.PolicyRule bunkerRule) {
        // Picks a factory by precedence: a method wins over an event kind, so a bunker rule
        // holding both keeps only the method; with neither, the rule becomes an allow or deny of
        // the wildcard method "*". For example, a deny rule with only event kind 1 becomes
        // denyEventKind(1).
        PolicyRule domainRule;

        // Create appropriate rule based on constraints
        if (bunkerRule.getMethod() != null) {
            if (bunkerRule.isAllow()) {
                domainRule = PolicyRule.allowMethod(bunkerRule.getMethod());
            } else {
                domainRule = PolicyRule.denyMethod(bunkerRule.getMethod());
            }
        } else if (bunkerRule.getEventKind() != null) {
            if (bunkerRule.isAllow()) {
                domainRule = PolicyRule.allowEventKind(bunkerRule.getEventKind());
            } else {
                domainRule = PolicyRule.denyEventKind(bunkerRule.getEventKind());
            }
        } else if (bunkerRule.isAllow()) {
            // Default to allow all methods
            domainRule = PolicyRule.allowMethod("*");
        } else {
            domainRule = PolicyRule.denyMethod("*");
        }

        // Apply constraints
        if (bunkerRule.hasUsageLimit()) {
            // The result of each with-call is reassigned, so the constraints accumulate on the
            // rule chosen above; max usage is added only when the SDK reports a usage limit,
            // whereas current usage is always applied.
            domainRule = domainRule.withMaxUsage(bunkerRule.getMaxUsage());
        }
        domainRule = domainRule.withCurrentUsage(bunkerRule.getCurrentUsage());

        if (bunkerRule.getDescription() != null) {
            domainRule = domainRule.withDescription(bunkerRule.getDescription());
        }

        return domainRule;
    }

    /**
     * Get the policy manager of the current admin client.
     */
    private PolicyManager getPolicyManager() {
        // Throws IllegalStateException directly when the supplier gives null, so a public method
        // fails by throwing rather than by returning a failed future; inside updatePolicy's later
        // stages the same throw instead fails the returned future.
        NsecBunkerAdminClient client = clientSupplier.get();
        if (client == null) {
            throw new IllegalStateException("Admin client not available");
        }
        return client.policyManager();
    }
}
