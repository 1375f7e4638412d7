/*
 * Declares asynchronous operations on the bunker's signing policies: create, read, list, update
 * and delete them, and attach them to or detach them from keys, with every result delivered
 * through a CompletableFuture.
 */
package xyz.lanlevio.identity.api.ports;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.SigningPolicy;

/**
 * Port for managing the signing policies held by the bunker.
 */
public interface PolicyPort {

    CompletableFuture<SigningPolicy> createPolicy(SigningPolicy policy);

    CompletableFuture<Optional<SigningPolicy>> getPolicy(String policyId);

    CompletableFuture<List<SigningPolicy>> listPolicies();

    CompletableFuture<SigningPolicy> updatePolicy(SigningPolicy policy);

    CompletableFuture<Boolean> deletePolicy(String policyId);

    /**
     * Keys are named by key name, the same value listPoliciesForKey takes to list attached
     * policies.
     */
    CompletableFuture<Void> attachPolicyToKey(String policyId, String keyName);

    CompletableFuture<Void> detachPolicyFromKey(String policyId, String keyName);

    CompletableFuture<List<SigningPolicy>> listPoliciesForKey(String keyName);
}
