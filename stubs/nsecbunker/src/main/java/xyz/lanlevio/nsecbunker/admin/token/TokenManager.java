// Stand-in for the nsec-bunker-java admin token manager: access tokens (bunker:// secrets) on the bunker.
package xyz.lanlevio.nsecbunker.admin.token;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;
import xyz.lanlevio.nsecbunker.core.model.BunkerToken;

public class TokenManager {

    private final NsecBunkerAdminClient client;

    public TokenManager(NsecBunkerAdminClient client) {
        this.client = client;
    }

    /**
     * Creates a token for a key.
     *
     * @param policyId optional policy, or null
     * @param lifetime optional lifetime, or null for no expiry
     */
    public CompletableFuture<BunkerToken> createToken(String keyName, String clientName, String policyId, Duration lifetime) {
        return client.call(b -> b.createToken(keyName, clientName, policyId, lifetime));
    }

    /** Lists the tokens of every key. */
    public CompletableFuture<List<BunkerToken>> listTokens() {
        return client.call(b -> b.listTokens());
    }

    /** Revokes a token; false when it is unknown or already revoked. */
    public CompletableFuture<Boolean> revokeToken(String tokenId) {
        return client.call(b -> b.revokeToken(tokenId));
    }
}
