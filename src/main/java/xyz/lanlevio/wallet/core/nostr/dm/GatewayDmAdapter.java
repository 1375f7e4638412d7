/*
 * Lets the DM services use the general Nostr gateway service. Publishing calls pass straight
 * through, and subscription failures are rewrapped.
 */
package xyz.lanlevio.wallet.core.nostr.dm;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;

/**
 * Adapter that exposes NostrGatewayService as a NostrDmGateway.
 */
public class GatewayDmAdapter implements NostrDmGateway {
    private final NostrGatewayService gateway;

    public GatewayDmAdapter(NostrGatewayService gateway) {
        this.gateway = Objects.requireNonNull(gateway);
    }

    @Override
    public void publish(NostrEvent event) {
        gateway.publish(event);
    }

    @Override
    public List<String> publishWithAcks(NostrEvent event) {
        // Overrides the interface default, so the service's own relay ack list is returned instead
        // of an empty one.
        return gateway.publishWithAcks(event);
    }

    @Override
    public AutoCloseable subscribe(NostrSubscription subscription, Consumer<NostrEvent> consumer) {
        // Any exception, checked or not, becomes an IllegalStateException carrying the message and
        // cause; the DM services catch it and retry on a later call.
        try {
            return gateway.subscribe(subscription, consumer);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to subscribe for DMs: " + e.getMessage(), e);
        }
    }
}
