package xyz.lanlevio.wallet.core.nostr.dm;

import java.util.List;
import java.util.function.Consumer;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;

/**
 * Minimal interface for publishing events and subscribing to the relay(s).
 */
public interface NostrDmGateway {
    void publish(NostrEvent event);

    /**
     * Publish and return relay acks (best-effort). If the gateway cannot provide
     * per-relay acknowledgements, it may return an empty list after performing
     * the publish best-effort.
     */
    default List<String> publishWithAcks(NostrEvent event) {
        // Fallback for gateways without per-relay acknowledgements: publishes once and reports no
        // acks.
        publish(event);
        return List.of();
    }

    AutoCloseable subscribe(NostrSubscription subscription, Consumer<NostrEvent> consumer);
}
