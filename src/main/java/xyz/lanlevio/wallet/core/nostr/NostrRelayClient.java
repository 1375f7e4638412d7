package xyz.lanlevio.wallet.core.nostr;

import java.util.function.Consumer;

import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * Lightweight abstraction over the Nostr relay transport.
 * <p>
 * Implementations are responsible for establishing the WebSocket connection,
 * publishing events, and pushing received events to registered listeners.
 * </p>
 */
public interface NostrRelayClient extends AutoCloseable {

    /**
     * URL of the relay this client talks to.
     *
     * @return relay websocket url
     */
    String url();

    /**
     * Opens the connection to the relay. Implementations may reuse existing
     * session if already connected.
     */
    void connect();

    /**
     * Enables NIP-42 authentication with the given wallet signing key.
     * After calling this method, the client will automatically respond to AUTH challenges.
     *
     * @param identityKey the identity for logging and audit (must not be null)
     * @param walletSigningKey the key used to generate authentication signatures (must not be null)
     */
    void enableAuth(IdentityKey identityKey,
                    WalletSigningKey walletSigningKey);

    /**
     * Publishes a Nostr event to the relay.
     *
     * @param event unsigned or signed Nostr event compliant with NIP-01
     */
    void publish(NostrEvent event);

    /**
     * Subscribes to events matching the provided subscription definition.
     *
     * @param subscription subscription metadata including filters and timeouts
     * @param listener consumer invoked for every received event
     * @return handle that can be used to cancel the subscription
     */
    AutoCloseable subscribe(NostrSubscription subscription, Consumer<NostrEvent> listener);

    /**
     * @return {@code true} if NIP-42 authentication is enabled for this client.
     */
    boolean isAuthEnabled();

    /**
     * Narrows AutoCloseable.close to throw no checked exception, so callers need no catch block.
     */
    @Override
    void close();
}
