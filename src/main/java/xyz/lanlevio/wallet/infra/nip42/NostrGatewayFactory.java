package xyz.lanlevio.wallet.infra.nip42;

import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.adapter.NostrJavaRelayClientFactory;

/**
 * Convenience factory that builds a NostrGatewayService with the standard
 * infra-layer NIP-42 auth provider wired into the relay client factory.
 */
public final class NostrGatewayFactory {
    /**
     * Only the static factory method is meant to be used, so instances cannot be created.
     */
    private NostrGatewayFactory() {}

    /**
     * Create a NostrGatewayService using the canonical infra auth provider.
     */
    public static NostrGatewayService createDefault() {
        CanonicalNip42AuthProvider authProvider = new CanonicalNip42AuthProvider();
        // The auth provider is handed to the relay client factory, which is where AUTH challenges
        // get answered.
        NostrJavaRelayClientFactory factory = new NostrJavaRelayClientFactory(authProvider);
        return NostrGatewayService.createDefaultWithFactory(factory);
    }
}
