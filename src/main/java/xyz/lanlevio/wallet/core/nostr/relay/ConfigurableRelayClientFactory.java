/*
 * Builds test relay clients whose failure behaviour is picked per relay URL, with a fallback mode
 * for URLs that have none. A test sets modes first with setFailureMode or setDefaultFailureMode,
 * then hands the factory to the gateway, which calls create for each relay. Each client keeps the
 * mode it was built with, so a later mode change does not reach a client that already exists.
 * create records every client by URL so the test can fetch it with getClient afterwards.
 */
package xyz.lanlevio.wallet.core.nostr.relay;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import xyz.lanlevio.wallet.core.nostr.NostrRelayClient;
import xyz.lanlevio.wallet.core.nostr.NostrRelayClientFactory;
import xyz.lanlevio.wallet.core.nostr.NostrRelayOption;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * Test factory that creates FailingNostrRelayClient instances with specified failure modes.
 */
public class ConfigurableRelayClientFactory implements NostrRelayClientFactory {

    private final Map<String, FailingNostrRelayClient.FailureMode> failureModes = new ConcurrentHashMap<>();
    private final Map<String, FailingNostrRelayClient> createdClients = new ConcurrentHashMap<>();
    /**
     * Used for any URL that has no entry in failureModes; it starts as NEVER, so an unconfigured
     * factory yields clients that never fail.
     */
    private FailingNostrRelayClient.FailureMode defaultMode = FailingNostrRelayClient.FailureMode.NEVER;

    public void setFailureMode(String url, FailingNostrRelayClient.FailureMode failureMode) {
        this.failureModes.put(url, failureMode);
    }

    public void setDefaultFailureMode(FailingNostrRelayClient.FailureMode failureMode) {
        this.defaultMode = failureMode;
    }

    /**
     * Returns null for a URL that create has not yet been called with.
     */
    public FailingNostrRelayClient getClient(String url) {
        return createdClients.get(url);
    }

    @Override
    public NostrRelayClient create(NostrRelayOption option, IdentityKey identityKey,
                                   WalletSigningKey walletSigningKey) {
        String url = option.url();
        FailingNostrRelayClient.FailureMode mode = failureModes.getOrDefault(url, defaultMode);
        FailingNostrRelayClient client = new FailingNostrRelayClient(url, mode);
        // A second create for the same URL replaces the earlier entry, so getClient returns the
        // most recent client.
        createdClients.put(url, client);
        return client;
    }
}
