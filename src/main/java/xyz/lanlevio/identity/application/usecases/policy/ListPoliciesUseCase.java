package xyz.lanlevio.identity.application.usecases.policy;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.domain.SigningPolicy;

/**
 * Use case for listing available signing policies.
 *
 * <p>This use case retrieves all signing policies available from the policy provider.
 * It supports filtering by status (active/inactive, valid/expired) and searching by name.</p>
 *
 * <h3>Filtering Options</h3>
 * <ul>
 *   <li><b>All Policies</b>: No filter, returns all policies</li>
 *   <li><b>Active Only</b>: Filter to only active policies</li>
 *   <li><b>Valid Only</b>: Filter to policies that are both active and not expired</li>
 *   <li><b>By Key</b>: Filter policies attached to a specific identity</li>
 * </ul>
 *
 * @see PolicyPort#listPolicies()
 */
public class ListPoliciesUseCase {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListPoliciesUseCase.class);

    private final PolicyPort policyPort;

    /**
     * Creates a new ListPoliciesUseCase.
     *
     * @param policyPort the policy port for policy operations
     * @throws NullPointerException if policyPort is null
     */
    public ListPoliciesUseCase(PolicyPort policyPort) {
        this.policyPort = Objects.requireNonNull(policyPort, "Policy port cannot be null");
    }

    /**
     * Lists all available signing policies.
     *
     * @return a CompletableFuture containing the list of policies
     */
    public CompletableFuture<List<SigningPolicy>> execute() {
        LOGGER.debug("list_policies_started");

        return policyPort.listPolicies().whenComplete((policies, error) -> {
            if (error != null) {
                LOGGER.error("list_policies_failed error={}", error.getMessage(), error);
            } else {
                LOGGER.debug("list_policies_complete count={}", policies.size());
            }
        });
    }

    /**
     * Lists policies with filtering options.
     *
     * @param filter the filter criteria
     * @return a CompletableFuture containing the filtered list of policies
     * @throws NullPointerException if filter is null
     */
    public CompletableFuture<List<SigningPolicy>> execute(PolicyFilter filter) {
        Objects.requireNonNull(filter, "Filter cannot be null");

        LOGGER.debug(
            "list_policies_filtered active_only={} valid_only={} key_name={}",
            filter.activeOnly(),
            filter.validOnly(),
            filter.keyName()
        );

        CompletableFuture<List<SigningPolicy>> baseFuture;

        // Get base list
        if (filter.keyName() != null) {
            // A key name selects the key-specific provider query. The status flags below are then
            // applied in memory to either list.
            baseFuture = policyPort.listPoliciesForKey(filter.keyName());
        } else {
            baseFuture = policyPort.listPolicies();
        }

        // Apply filters
        return baseFuture.thenApply(policies -> applyFilters(policies, filter))
            .whenComplete((policies, error) -> {
                if (error != null) {
                    LOGGER.error("list_policies_filtered_failed error={}", error.getMessage(), error);
                } else {
                    LOGGER.debug("list_policies_filtered_complete count={}", policies.size());
                }
            });
    }

    /**
     * Gets a specific policy by ID.
     *
     * @param policyId the policy ID
     * @return a CompletableFuture containing the policy if found
     * @throws NullPointerException if policyId is null
     */
    public CompletableFuture<Optional<SigningPolicy>> getById(String policyId) {
        Objects.requireNonNull(policyId, "Policy ID cannot be null");

        LOGGER.debug("get_policy_by_id policy_id={}", policyId);

        return policyPort.getPolicy(policyId).whenComplete((policy, error) -> {
            if (error != null) {
                LOGGER.error("get_policy_by_id_failed policy_id={} error={}", policyId, error.getMessage(), error);
            } else {
                LOGGER.debug("get_policy_by_id_complete policy_id={} found={}", policyId, policy.isPresent());
            }
        });
    }

    /**
     * Finds policies by name pattern.
     *
     * @param namePattern the name pattern to match (case-insensitive)
     * @return a CompletableFuture containing matching policies
     * @throws NullPointerException if namePattern is null
     */
    public CompletableFuture<List<SigningPolicy>> findByName(String namePattern) {
        Objects.requireNonNull(namePattern, "Name pattern cannot be null");

        LOGGER.debug("find_policies_by_name pattern={}", namePattern);

        // Both sides are lowercased, so a pattern of "sig" matches a name such as "Signing-Main".
        // An empty pattern matches every policy.
        String lowerPattern = namePattern.toLowerCase();

        return policyPort.listPolicies()
            .thenApply(policies ->
                policies.stream()
                    .filter(p -> p.getName().toLowerCase().contains(lowerPattern))
                    .collect(Collectors.toList())
            )
            .whenComplete((policies, error) -> {
                if (error != null) {
                    LOGGER.error("find_policies_by_name_failed pattern={} error={}", namePattern, error.getMessage(), error);
                } else {
                    LOGGER.debug("find_policies_by_name_complete pattern={} count={}", namePattern, policies.size());
                }
            });
    }

    /**
     * Gets policy statistics.
     *
     * @return a CompletableFuture containing policy statistics
     */
    public CompletableFuture<PolicyStatistics> getStatistics() {
        LOGGER.debug("get_policy_statistics_started");

        return policyPort.listPolicies()
            .thenApply(policies -> {
                long total = policies.size();
                // These counts are independent and can overlap, so an expired policy that is still
                // active counts in both active and expired.
                long active = policies.stream().filter(SigningPolicy::isActive).count();
                long expired = policies.stream().filter(SigningPolicy::isExpired).count();
                long valid = policies.stream().filter(SigningPolicy::isValid).count();

                return new PolicyStatistics(total, active, expired, valid);
            })
            .whenComplete((stats, error) -> {
                if (error != null) {
                    LOGGER.error("get_policy_statistics_failed error={}", error.getMessage(), error);
                } else {
                    LOGGER.debug(
                        "get_policy_statistics_complete total={} active={} expired={} valid={}",
                        stats.totalCount(),
                        stats.activeCount(),
                        stats.expiredCount(),
                        stats.validCount()
                    );
                }
            });
    }

    private List<SigningPolicy> applyFilters(List<SigningPolicy> policies, PolicyFilter filter) {
        // The predicates are chained with AND, so combining flags narrows the result. With no
        // flags set, every policy passes.
        Predicate<SigningPolicy> predicate = p -> true;

        if (filter.activeOnly()) {
            predicate = predicate.and(SigningPolicy::isActive);
        }

        if (filter.validOnly()) {
            // validOnly already implies activeOnly and excludeExpired, so setting it alongside
            // them changes nothing.
            predicate = predicate.and(SigningPolicy::isValid);
        }

        if (filter.excludeExpired()) {
            predicate = predicate.and(p -> !p.isExpired());
        }

        return policies.stream()
            .filter(predicate)
            .collect(Collectors.toList());
    }

    /**
     * Filter criteria for policy listing.
     *
     * @param activeOnly only include active policies
     * @param validOnly only include valid policies (active and not expired)
     * @param excludeExpired exclude expired policies
     * @param keyName filter to policies attached to this identity
     */
    public record PolicyFilter(
        boolean activeOnly,
        boolean validOnly,
        boolean excludeExpired,
        String keyName
    ) {
        /**
         * Creates a filter with no criteria (returns all policies).
         *
         * @return a filter that returns all policies
         */
        public static PolicyFilter all() {
            return new PolicyFilter(false, false, false, null);
        }

        /**
         * Creates a filter for active policies only.
         *
         * @return a filter for active policies
         */
        public static PolicyFilter onlyActive() {
            return new PolicyFilter(true, false, false, null);
        }

        /**
         * Creates a filter for valid policies only.
         *
         * @return a filter for valid policies
         */
        public static PolicyFilter onlyValid() {
            return new PolicyFilter(false, true, false, null);
        }

        /**
         * Creates a filter for a specific key's policies.
         *
         * @param keyName the key name
         * @return a filter for the key's policies
         */
        public static PolicyFilter forKey(String keyName) {
            return new PolicyFilter(false, false, false, keyName);
        }
    }

    /**
     * Policy statistics.
     *
     * @param totalCount total number of policies
     * @param activeCount number of active policies
     * @param expiredCount number of expired policies
     * @param validCount number of valid (active and not expired) policies
     */
    public record PolicyStatistics(
        long totalCount,
        long activeCount,
        long expiredCount,
        long validCount
    ) {
        /**
         * Get inactive count.
         *
         * @return the number of inactive policies
         */
        public long inactiveCount() {
            // This assumes every policy is either active or inactive. For example, total 10 with 7
            // active gives 3.
            return totalCount - activeCount;
        }

        /**
         * Get valid percentage.
         *
         * @return the percentage of valid policies
         */
        public double validPercentage() {
            // This guard avoids dividing by zero when there are no policies. For example, 3 valid
            // out of 4 gives 75.0.
            if (totalCount <= 0) {
                return 0.0;
            }
            return (double) validCount / totalCount * 100.0;
        }
    }
}
