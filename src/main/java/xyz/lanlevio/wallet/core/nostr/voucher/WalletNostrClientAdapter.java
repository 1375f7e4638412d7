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
 * Concrete implementation of {@link NostrClientAdapter} that wraps the wallet's
 * {@link NostrGatewayService}.
 *
 * <p>This adapter bridges the voucher module's Nostr ledger operations with the
 * wallet's existing Nostr infrastructure.
 *
 * <p><b>Architecture:</b>
 * <pre>
 * VoucherLedgerAdapter
 *         ↓
 * NostrVoucherLedgerRepository
 *         ↓
 * WalletNostrClientAdapter (this class)
 *         ↓
 * NostrGatewayService (wallet's gateway - shared infrastructure)
 *         ↓
 * Nostr Relays
 * </pre>
 *
 * <p><b>Event Conversion Flow:</b>
 * <pre>
 * Voucher Module (nostr.event.impl.GenericEvent)
 *     ↓ signEvent() + convertToWalletEvent()
 * Wallet Layer (xyz.lanlevio.wallet.core.nostr.NostrEvent)
 *     ↓ gateway.publish()
 * Relays
 * </pre>
 *
 * <p><b>Usage:</b>
 * <pre>{@code
 * NostrGatewayService gateway = ...;
 * IdentityKeyService identityKey = ...;
 *
 * WalletNostrClientAdapter adapter = new WalletNostrClientAdapter(
 *     gateway,
 *     identityKey
 * );
 *
 * // Use with voucher ledger
 * VoucherLedgerPort ledger = new NostrVoucherLedgerRepository(
 *     adapter,
 *     issuerPubKey
 * );
 * }</pre>
 *
 * @see NostrClientAdapter
 * @see NostrGatewayService
 * @see VoucherLedgerAdapter
 */
@Slf4j
public class WalletNostrClientAdapter extends NostrClientAdapter {

    private final NostrGatewayService nostrGateway;
    private final IdentityKeyService identityKeyService;

    /**
     * Creates adapter with full configuration.
     *
     * @param nostrGateway the wallet's Nostr gateway service
     * @param identityKeyService service for signing events
     * @param relayUrls list of relay URLs (passed to the base adapter)
     * @param timeoutMs default timeout (passed to the base adapter)
     * @param maxRetries max retries (passed to the base adapter)
     */
    public WalletNostrClientAdapter(@NonNull NostrGatewayService nostrGateway,
                                     @NonNull IdentityKeyService identityKeyService,
                                     @NonNull List<String> relayUrls,
                                     long timeoutMs,
                                     int maxRetries) {
        // Relay URLs, timeout and retries are used only by the base class; publishing and querying
        // in this subclass go through the gateway.
        super(relayUrls, timeoutMs, maxRetries);
        this.nostrGateway = nostrGateway;
        this.identityKeyService = identityKeyService;

        log.info("WalletNostrClientAdapter initialized: relays={}, timeout={}ms, signing=enabled",
                relayUrls.size(), timeoutMs);
    }

    /**
     * Creates adapter with minimal configuration - uses gateway's relay list.
     *
     * @param nostrGateway the wallet's Nostr gateway service
     * @param identityKeyService service for signing events
     */
    public WalletNostrClientAdapter(@NonNull NostrGatewayService nostrGateway,
                                     @NonNull IdentityKeyService identityKeyService) {
        // The defaults are a 5000 ms timeout and 3 retries. The relay list is read from the
        // gateway once, here, so relays added to the gateway later are not seen by the base class.
        this(nostrGateway, identityKeyService,
             nostrGateway.getConfiguredRelayUrls(),
             5000L, 3);
    }

    @Override
    public void connect() {
        // No-op: the wallet's NostrGatewayService manages its own connections
        log.debug("Connect called - wallet NostrGatewayService manages its own connections");
    }

    @Override
    public void disconnect() {
        // No-op: the wallet's NostrGatewayService manages its own connections
        log.debug("Disconnect called - wallet NostrGatewayService manages its own connections");
    }

    /**
     * Always returning true keeps the base class from reconnecting through relays this adapter
     * does not own; gateway outages show up only as publish or query failures.
     */
    @Override
    public boolean isConnected() {
        // Connection state is managed by the gateway; always reports connected
        return true;
    }

    /**
     * Publishes an event to Nostr relays via wallet's gateway.
     *
     * <p>Delegates to {@link #sendEvent(GenericEvent)}, which signs the event with the
     * identity key before forwarding it to the wallet's NostrGatewayService.
     *
     * @param event the event to publish
     * @param timeoutMs ignored
     * @return true if published successfully, false otherwise
     */
    @Override
    public boolean publishEvent(@NonNull GenericEvent event, long timeoutMs) {
        // Exceptions are turned into false so callers of this method never receive them; the cause
        // appears only in the log.
        try {
            sendEvent(event);
            return true;
        } catch (Exception e) {
            log.error("publishEvent failed: kind={}, error={}", event.getKind(), e.getMessage());
            return false;
        }
    }

    /**
     * Sends an event to Nostr relays via wallet's gateway.
     *
     * <p>Pipeline:
     * <ol>
     *   <li>Sign the event with the identity key</li>
     *   <li>Convert nostr-java GenericEvent → wallet NostrEvent</li>
     *   <li>Forward to wallet's NostrGatewayService.publish()</li>
     * </ol>
     *
     * @param event the event to send
     * @throws RuntimeException if signing, conversion or publishing fails
     */
    @Override
    public void sendEvent(@NonNull GenericEvent event) {
        // The id logged here is whatever the event carried before signing and may be unset; the
        // final id is logged after signing.
        log.debug("Publishing event to wallet's NostrGatewayService: kind={}, unsigned_id={}",
                event.getKind(), event.getId());

        try {
            // Sign the event with identity key
            GenericEvent signedEvent = signEvent(event);

            // Only the first 16 characters of the public key are logged, which is enough to tell
            // keys apart without writing the whole key to the log.
            log.debug("Event signed: kind={}, id={}, pubkey={}",
                    signedEvent.getKind(),
                    signedEvent.getId(),
                    signedEvent.getPubKey() != null ? signedEvent.getPubKey().toString().substring(0,16) + "..." : "null");

            // Convert to wallet's NostrEvent type
            NostrEvent walletEvent = convertToWalletEvent(signedEvent);

            // Publish via wallet's gateway
            nostrGateway.publish(walletEvent);

            log.info("voucher_ledger event_published kind={} id={}",
                    signedEvent.getKind(),
                    signedEvent.getId());

        } catch (Exception e) {
            log.error("Failed to publish event: kind={}, id={}, error={}",
                    event.getKind(),
                    event.getId(),
                    e.getMessage(),
                    e);
            throw new RuntimeException("Failed to publish event: " + e.getMessage(), e);
        }
    }

    /**
     * Signs a GenericEvent using the identity key.
     *
     * <p>This method:
     * <ol>
     *   <li>Loads identity key from IdentityKeyService</li>
     *   <li>Extracts signing key via getNostrPrivateKey()</li>
     *   <li>Creates Identity from private key</li>
     *   <li>Sets event's pubkey</li>
     *   <li>Signs event using Identity.sign()</li>
     * </ol>
     *
     * @param event the event to sign
     * @return the same event, signed
     */
    private GenericEvent signEvent(@NonNull GenericEvent event) {
        // Load identity key from service
        IdentityKey identityKey = identityKeyService.loadOrCreate();

        // Extract signing key
        PrivateKey privateKey = identityKey.getNostrPrivateKey();

        // Defensive check: a private key is required for signing
        if (privateKey == null) {
            // An explicit state error here gives a clearer message than the failure
            // Identity.create would raise later.
            throw new IllegalStateException(
                "Identity key service returned null private key. " +
                "Cannot sign events without a valid secp256k1 private key."
            );
        }

        // Create nostr-java Identity for signing
        Identity identity = Identity.create(privateKey);

        // Set event's pubkey (required for signing)
        event.setPubKey(identity.getPublicKey());

        // Sign event
        identity.sign(event);

        log.debug("Event signed with identity: pubkey={}",
                identityKey.publicKeyHex().substring(0, 16) + "...");

        return event;
    }

    /**
     * Queries events from Nostr relays via wallet's gateway.
     *
     * <p>Filters events based on the provided GenericTagQuery and waits for
     * matching events to arrive within the timeout.
     *
     * @param tagQuery query filter for events
     * @param timeoutMs query timeout in milliseconds
     * @return list of matching events (may be empty)
     * @throws RuntimeException if the query fails
     */
    @Override
    public List<GenericEvent> queryEvents(@NonNull GenericTagQuery tagQuery, int timeoutMs) {
        log.debug("queryEvents called: tagQuery={}, timeoutMs={}", tagQuery, timeoutMs);

        try {
            // Convert GenericTagQuery to Filters
            GenericTagQueryFilter filter = new GenericTagQueryFilter(tagQuery);
            // A single filter is wrapped first in Filters and then in a list, because the
            // server-side filter takes several Filters groups that relays match as alternatives.
            Filters filters = new Filters(List.of(filter));
            NostrServerSideFilter serverFilter = new NostrServerSideFilter(List.of(filters));

            // Query wallet's gateway
            Duration queryTimeout = Duration.ofMillis(timeoutMs);
            // The timeout limits how long the gateway collects events; an empty list can mean
            // either no matches or no answer in time.
            List<NostrEvent> walletEvents = nostrGateway.queryEvents(serverFilter, queryTimeout);

            // Convert back to nostr-java GenericEvent
            List<GenericEvent> genericEvents = walletEvents.stream()
                    .map(NostrEventAdapter::toNostrJavaEvent)
                    .collect(Collectors.toList());

            log.debug("queryEvents completed: found {} events", genericEvents.size());
            return genericEvents;

        } catch (Exception e) {
            log.error("queryEvents failed: tagQuery={}, error={}", tagQuery, e.getMessage(), e);
            throw new RuntimeException("Failed to query events: " + e.getMessage(), e);
        }
    }

    /**
     * Converts nostr-java's GenericEvent to wallet's NostrEvent type
     * using {@link NostrEventAdapter}.
     *
     * @param event nostr-java event
     * @return wallet's NostrEvent
     */
    private NostrEvent convertToWalletEvent(@NonNull GenericEvent event) {
        return NostrEventAdapter.toWalletEvent(event);
    }
}
