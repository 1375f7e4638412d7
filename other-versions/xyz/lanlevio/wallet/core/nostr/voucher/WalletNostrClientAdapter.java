package xyz.lanlevio.wallet.core.nostr.voucher;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import nostr.base.GenericTagQuery;
import nostr.base.PrivateKey;
import nostr.event.filter.Filters;
import nostr.event.filter.GenericTagQueryFilter;
import nostr.event.impl.GenericEvent;
import nostr.id.Identity;

import xyz.lanlevio.cashu.voucher.nostr.NostrClientAdapter;
import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.adapter.NostrEventAdapter;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;

/**
 * Adapter that bridges the wallet's {@link NostrGatewayService} to the library's
 * {@link NostrClientAdapter} interface.
 *
 * <p>This adapter allows the voucher library's {@code NostrVoucherLedgerRepository}
 * to publish and query events through the wallet's Nostr gateway.</p>
 *
 * <p>Behaviour of this adapter:</p>
 * <ul>
 *   <li>Leaves connection management to the wallet's gateway</li>
 *   <li>Automatically signs events with wallet's identity</li>
 * </ul>
 */
@Slf4j
public class WalletNostrClientAdapter extends NostrClientAdapter {

    private final NostrGatewayService nostrGateway;
    private final IdentityKeyService identityKeyService;

    /**
     * Creates a new adapter that bridges to the wallet's NostrGatewayService
     * and IdentityKeyService for event signing.
     *
     * @param nostrGateway the wallet's Nostr connection manager
     * @param identityKeyService the wallet's identity service for signing events
     * @param relayUrls list of relay URLs (from wallet configuration)
     * @param timeoutMs connection timeout
     * @param maxRetries maximum retry attempts
     * @throws NullPointerException if any parameter is null
     */
    public WalletNostrClientAdapter(@NonNull NostrGatewayService nostrGateway,
                                     @NonNull IdentityKeyService identityKeyService,
                                     @NonNull List<String> relayUrls,
                                     long timeoutMs,
                                     int maxRetries) {
        // The relay list, timeout and retry values go only to the parent class; publishing and
        // querying in this adapter go through the gateway instead.
        super(relayUrls, timeoutMs, maxRetries);
        this.nostrGateway = nostrGateway;
        this.identityKeyService = identityKeyService;

        log.info("WalletNostrClientAdapter initialized: relays={}, timeout={}ms, signing=enabled",
                relayUrls.size(), timeoutMs);
    }

    /**
     * Convenience constructor that uses wallet's configured relays.
     *
     * @param nostrGateway the wallet's Nostr connection manager
     * @param identityKeyService the wallet's identity service for signing events
     * @throws NullPointerException if nostrGateway or identityKeyService is null
     */
    public WalletNostrClientAdapter(@NonNull NostrGatewayService nostrGateway,
                                     @NonNull IdentityKeyService identityKeyService) {
        // Default values are a 5000 ms timeout and 3 retries. getConfiguredRelayUrls is read once
        // here, so relays added later to the gateway are not seen by the parent.
        this(nostrGateway, identityKeyService, nostrGateway.getConfiguredRelayUrls(), 5000L, 3);
    }

    /**
     * Connection is managed by wallet's NostrGatewayService.
     * This is a no-op.
     */
    @Override
    public void connect() {
        // The gateway owns the relay connections, so the library's connection lifecycle calls must
        // not open or close them.
        log.debug("Connect called - wallet NostrGatewayService manages its own connections");
    }

    /**
     * Disconnection is managed by wallet's NostrGatewayService.
     * This is a no-op to prevent disconnecting the wallet's service.
     */
    @Override
    public void disconnect() {
        log.debug("Disconnect called - wallet NostrGatewayService manages its own connections");
    }

    /**
     * Reports the connection as available.
     *
     * @return always true (wallet manages connections)
     */
    @Override
    public boolean isConnected() {
        // Reporting true lets the library go ahead and publish; a real relay outage shows up as a
        // publish failure instead.
        return true;
    }

    /**
     * Publishes an event through the wallet's NostrGatewayService.
     *
     * <p>Delegates to {@link #sendEvent(GenericEvent)}, which signs, converts and
     * publishes the event.</p>
     *
     * @param event the event to publish
     * @param timeoutMs timeout for publish operation (not used)
     * @return true if publish succeeded, false otherwise
     * @throws NullPointerException if event is null
     */
    @Override
    public boolean publishEvent(@NonNull GenericEvent event, long timeoutMs) {
        // The timeout argument is ignored. Any failure, including a signing failure, becomes false
        // instead of an exception, so the exception detail is only in the log.
        try {
            sendEvent(event);
            return true;
        } catch (Exception e) {
            log.error("publishEvent failed: kind={}, error={}",
                    event.getKind(), e.getMessage());
            return false;
        }
    }

    /**
     * Sends an event through the wallet's NostrGatewayService.
     *
     * <p>This method:</p>
     * <ul>
     *   <li>Signs the event with the wallet's identity key service</li>
     *   <li>Converts the nostr-java event to wallet's NostrEvent model</li>
     *   <li>Publishes through the wallet's NostrGatewayService</li>
     * </ul>
     *
     * @param event the event to publish
     * @throws NullPointerException if event is null
     * @throws RuntimeException if publishing fails
     */
    public void sendEvent(@NonNull GenericEvent event) {
        log.debug("Publishing event to wallet's NostrGatewayService: kind={}, unsigned_id={}",
                event.getKind(), event.getId());

        try {
            // Sign the event with wallet's identity
            GenericEvent signedEvent = signEvent(event);

            // Only the first 16 characters of the pubkey are logged; this throws if its string
            // form is shorter than 16.
            log.debug("Event signed: kind={}, id={}, pubkey={}",
                    signedEvent.getKind(), signedEvent.getId(),
                    signedEvent.getPubKey() != null ? signedEvent.getPubKey().toString().substring(0, 16) + "..." : "null");

            // Convert to wallet's NostrEvent model
            NostrEvent walletEvent = convertToWalletEvent(signedEvent);

            // Publish through wallet's gateway
            nostrGateway.publish(walletEvent);

            log.info("voucher_ledger event_published kind={} id={}", signedEvent.getKind(), signedEvent.getId());

        } catch (Exception e) {
            log.error("Failed to publish event: kind={}, id={}, error={}",
                    event.getKind(), event.getId(), e.getMessage(), e);
            // The error is logged here before it is rethrown, so publishEvent, which also logs,
            // records the same failure twice.
            throw new RuntimeException("Failed to publish event: " + e.getMessage(), e);
        }
    }

    /**
     * Signs a Nostr event with the wallet's identity.
     *
     * <p>This uses the wallet's IdentityKeyService to get the secp256k1 private key
     * and signs the event using the nostr-java Identity class.</p>
     *
     * @param event the event to sign
     * @return the signed event with pubkey and signature
     * @throws NullPointerException if event is null
     * @throws IllegalStateException if identity key service doesn't return a valid secp256k1 key
     */
    private GenericEvent signEvent(@NonNull GenericEvent event) {
        // Get wallet's identity key
        IdentityKey identityKey = identityKeyService.loadOrCreate();

        // Get the secp256k1 Nostr private key (must not be null)
        PrivateKey privateKey = identityKey.getNostrPrivateKey();

        // Without a private key the event cannot carry a valid signature, so the method fails
        // before any change is made to the event.
        if (privateKey == null) {
            throw new IllegalStateException(
                "Identity key service returned null private key. " +
                "Cannot sign events without a valid secp256k1 private key."
            );
        }

        // The identity is loaded again on every signing, so a key change in the service takes
        // effect on the next event.
        Identity identity = Identity.create(privateKey);

        // Set the pubkey before signing
        event.setPubKey(identity.getPublicKey());

        // Sign the event
        identity.sign(event);

        // The event passed in is changed in place, so the caller's object carries the pubkey and
        // signature afterwards.
        log.debug("Event signed with identity: pubkey={}",
                identityKey.publicKeyHex().substring(0, 16) + "...");

        return event;
    }

    /**
     * Queries events from the wallet's NostrGatewayService using a generic tag query.
     *
     * <p>This method bridges the library's event querying needs to the wallet's existing
     * query infrastructure.</p>
     *
     * <p>The method:</p>
     * <ul>
     *   <li>Converts GenericTagQuery to nostr-java Filter</li>
     *   <li>Delegates to wallet's NostrGatewayService.queryEvents()</li>
     *   <li>Converts wallet events back to nostr-java format</li>
     * </ul>
     *
     * @param tagQuery the tag query to filter events
     * @param timeoutMs maximum time to wait for results
     * @return list of matching events
     * @throws NullPointerException if tagQuery is null
     * @throws RuntimeException if query fails
     */
    public List<GenericEvent> queryEvents(@NonNull GenericTagQuery tagQuery, int timeoutMs) {
        log.debug("queryEvents called: tagQuery={}, timeoutMs={}", tagQuery, timeoutMs);

        try {
            // Convert GenericTagQuery to GenericTagQueryFilter
            var filter = new GenericTagQueryFilter<>(tagQuery);
            // The tag query is wrapped three times: into one filter, one filter group, and one
            // server-side filter, so exactly one filter is sent.
            var filters = new Filters(List.of(filter));
            var serverFilter = new NostrServerSideFilter(List.of(filters));

            // Delegate to wallet's NostrGatewayService
            List<NostrEvent> walletEvents = nostrGateway.queryEvents(serverFilter, Duration.ofMillis(timeoutMs));

            // Convert wallet events back to nostr-java events
            List<GenericEvent> genericEvents = walletEvents.stream()
                    .map(NostrEventAdapter::toNostrJavaEvent)
                    .collect(Collectors.toList());

            log.debug("queryEvents completed: found {} events", genericEvents.size());

            return genericEvents;

        } catch (Exception e) {
            log.error("queryEvents failed: tagQuery={}, error={}", tagQuery, e.getMessage(), e);
            // An empty result is returned as an empty list; only errors from the gateway or the
            // conversion are wrapped in an exception.
            throw new RuntimeException("Failed to query events: " + e.getMessage(), e);
        }
    }

    /**
     * Converts a GenericEvent (nostr-java) to wallet's NostrEvent model.
     *
     * <p>Delegates to the shared {@link NostrEventAdapter} for conversion.</p>
     *
     * @param event the GenericEvent to convert
     * @return wallet's NostrEvent model
     * @throws NullPointerException if event is null
     */
    private NostrEvent convertToWalletEvent(@NonNull GenericEvent event) {
        return NostrEventAdapter.toWalletEvent(event);
    }
}
