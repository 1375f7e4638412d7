package xyz.lanlevio.wallet.cli.nostr;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.NostrRelayOption;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;
import xyz.lanlevio.wallet.core.nostr.ports.TransferPublisher;

/**
 * {@link TransferPublisher} adapter backed by {@link NostrGatewayService}.
 * <p>
 * Translates transport-agnostic port calls into Nostr gateway invocations,
 * handling relay URL normalization and event publishing.
 * </p>
 *
 * @see TransferPublisher
 * @see NostrGatewayService
 */
public class NostrTransferPublisher implements TransferPublisher {

    private final NostrGatewayService gateway;

    /**
     * Constructs a publisher backed by the given gateway.
     *
     * @param gateway the underlying Nostr gateway; must not be null
     * @throws NullPointerException if {@code gateway} is null
     */
    public NostrTransferPublisher(NostrGatewayService gateway) {
        this.gateway = Objects.requireNonNull(gateway, "gateway");
    }

    @Override
    public PublishResult publishTransfer(NostrEvent event, Collection<String> relayUrls) {
        Objects.requireNonNull(event, "event");
        // Null or empty targets mean the gateway's active relays, and the result reports those
        // active relays.
        if (relayUrls == null || relayUrls.isEmpty()) {
            // Fall back to active relay set when not specified
            gateway.publish(event);
            return new PublishResult(event.id(), activeRelayUrls());
        }
        // Normalized once and used both to publish and in the result, so the reported relays match
        // exactly where the event went.
        var normalized = normalize(relayUrls);
        gateway.publish(event, normalized);
        return new PublishResult(event.id(), normalized);
    }

    @Override
    public PublishResult publishAck(NostrEvent event) {
        Objects.requireNonNull(event, "event");
        // Acks always go to the active relay set; no explicit relay list is accepted.
        gateway.publish(event);
        return new PublishResult(event.id(), activeRelayUrls());
    }

    @Override
    public AutoCloseable openSubscription(Collection<String> relayUrls, NostrSubscription subscription,
                                          Consumer<NostrEvent> consumer) {
        Objects.requireNonNull(subscription, "subscription");
        Objects.requireNonNull(consumer, "consumer");
        // With no relays given, the subscription uses the gateway's default relays.
        if (relayUrls == null || relayUrls.isEmpty()) {
            return gateway.subscribe(subscription, consumer);
        }
        return gateway.subscribe(normalize(relayUrls), subscription, consumer);
    }

    @Override
    public List<String> activeRelayUrls() {
        return gateway.activeRelayOptions().stream()
                .map(NostrRelayOption::url)
                .map(url -> url.endsWith("/") ? url.substring(0, url.length() - 1) : url)
                .collect(Collectors.toList());
    }

    @Override
    public String walletPublicKey() {
        return gateway.walletSigningKey().publicKeyHex();
    }

    private List<String> normalize(Collection<String> relayUrls) {
        // Drops nulls and blanks, trims, strips one trailing slash, then removes duplicates,
        // keeping first-seen order. If every entry is dropped, the list is empty and is still
        // passed to the gateway rather than falling back to active relays.
        return relayUrls.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(url -> url.endsWith("/") ? url.substring(0, url.length() - 1) : url)
                .distinct()
                .collect(Collectors.toList());
    }
}
