// Stand-in for the nsec-bunker-java admin policy manager: policy create/get/list/delete on the bunker.
package xyz.lanlevio.nsecbunker.admin.policy;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;
import xyz.lanlevio.nsecbunker.core.model.BunkerPolicy;

public class PolicyManager {

    private final NsecBunkerAdminClient client;

    public PolicyManager(NsecBunkerAdminClient client) {
        this.client = client;
    }

    public CompletableFuture<BunkerPolicy> createPolicy(BunkerPolicy policy) {
        return client.call(b -> b.createPolicy(policy));
    }

    /** Fails with AdminException when the policy does not exist. */
    public CompletableFuture<BunkerPolicy> getPolicy(String policyId) {
        return client.call(b -> b.getPolicy(policyId));
    }

    public CompletableFuture<List<BunkerPolicy>> listPolicies() {
        return client.call(b -> b.listPolicies());
    }

    public CompletableFuture<Boolean> deletePolicy(String policyId) {
        return client.call(b -> b.deletePolicy(policyId));
    }
}
