/*
 * Port for publishing transfer and acknowledgement events to relays and for subscribing with a
 * listener; publish calls return a PublishResult with the event id and relays.
 */
package xyz.lanlevio.wallet.core.nostr.ports;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;

public interface TransferPublisher {

    PublishResult publishTransfer(NostrEvent event, Collection<String> relayUrls);

    PublishResult publishAck(NostrEvent event);

    AutoCloseable openSubscription(Collection<String> relayUrls,
                                   NostrSubscription subscription,
                                   Consumer<NostrEvent> listener);

    List<String> activeRelayUrls();

    String walletPublicKey();
    
    record PublishResult(String eventId, List<String> relays) {
        public PublishResult {
            Objects.requireNonNull(eventId, "eventId");
            // Null becomes an empty list; otherwise List.copyOf makes an unmodifiable copy and
            // rejects null elements.
            relays = (relays == null) ? List.of() : List.copyOf(relays);
        }
    }
}
