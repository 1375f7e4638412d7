package xyz.lanlevio.wallet.nip60;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;
import xyz.lanlevio.wallet.nip60.model.Nip60Proof;

/**
 * Subscribes to NIP-60 kind 7375 proof events from Nostr relays.
 * <p>
 * This service monitors:
 * - Wallet's own proof events (self-echo from other devices)
 * - Incoming P2P proof transfers (tagged with wallet's pubkey)
 * <p>
 * Proof events contain encrypted ecash proofs.
 * The service decrypts and parses them into Nip60Proof objects.
 */
public class Nip60ProofSubscriber {

    private static final Logger LOGGER = LoggerFactory.getLogger(Nip60ProofSubscriber.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Proof event kind. The "17375:" prefix in the "#a" filters below is the wallet event kind the
     * proof events point at.
     */
    private static final int NOSTR_EVENT_KIND_CASHU_PROOF = 7375;

    private final NostrGatewayService nostrGateway;
    private final Nip60EncryptionService encryptionService;
    /**
     * Keyed by subscription name. Subscribing again under a name already in use overwrites the
     * entry, and the earlier handle is no longer reachable through closeSubscription or closeAll.
     */
    private final ConcurrentHashMap<String, AutoCloseable> activeSubscriptions = new ConcurrentHashMap<>();

    /**
     * Creates a new proof subscriber.
     *
     * @param nostrGateway      gateway for Nostr subscriptions
     * @param encryptionService service for content decryption
     */
    public Nip60ProofSubscriber(NostrGatewayService nostrGateway, Nip60EncryptionService encryptionService) {
        this.nostrGateway = nostrGateway;
        this.encryptionService = encryptionService;
    }

    /**
     * Subscribes to proof events for the user's own wallet.
     * Used to detect self-echo from other devices and recovered proofs.
     *
     * @param subscriptionName   unique name for this subscription
     * @param ownerPubkeyHex     owner's public key (hex)
     * @param ownerPrivateKeyHex owner's private key (hex) for decryption
     * @param since              only fetch events after this time (null for all)
     * @param consumer           callback for each decrypted proof
     * @return AutoCloseable to stop the subscription
     */
    public AutoCloseable subscribeToOwnProofs(
            String subscriptionName,
            String ownerPubkeyHex,
            String ownerPrivateKeyHex,
            Instant since,
            Consumer<Nip60Proof> consumer) {

        // Keys shorter than 8 characters throw here, before any subscription is opened.
        LOGGER.info("nip60_proof_subscriber subscribing_to_own_proofs owner={} since={}",
                ownerPubkeyHex.substring(0, 8), since);

        // Build filter for proof events from this owner
        NostrFilterBuilder builder = NostrFilterBuilder.newBuilder()
                .kinds(NOSTR_EVENT_KIND_CASHU_PROOF)
                .authors(ownerPubkeyHex);

        if (since != null) {
            builder.since(since);
        }

        NostrServerSideFilter filter = builder.build();

        // Subscribe
        AutoCloseable subscription = nostrGateway.subscribe(
                subscriptionName,
                filter,
                event -> processProofEvent(event, ownerPrivateKeyHex, ownerPubkeyHex, consumer)
        );

        // Stored before the managed wrapper is returned, so a caller can close the subscription
        // either by name or through the wrapper.
        activeSubscriptions.put(subscriptionName, subscription);
        return createManagedSubscription(subscriptionName, subscription);
    }

    /**
     * Subscribes to incoming proof transfers tagged for the wallet.
     * Detects P2P transfers sent to this wallet's pubkey.
     *
     * @param subscriptionName   unique name for this subscription
     * @param recipientPubkeyHex recipient's public key (hex)
     * @param recipientPrivateKeyHex recipient's private key (hex) for decryption
     * @param since              only fetch events after this time (null for all)
     * @param consumer           callback for each incoming proof
     * @return AutoCloseable to stop the subscription
     */
    public AutoCloseable subscribeToIncomingProofs(
            String subscriptionName,
            String recipientPubkeyHex,
            String recipientPrivateKeyHex,
            Instant since,
            Consumer<Nip60Proof> consumer) {

        LOGGER.info("nip60_proof_subscriber subscribing_to_incoming_proofs recipient={} since={}",
                recipientPubkeyHex.substring(0, 8), since);

        // Build filter for proof events tagged with recipient's pubkey
        NostrFilterBuilder builder = NostrFilterBuilder.newBuilder()
                .kinds(NOSTR_EVENT_KIND_CASHU_PROOF)
                .tag("#a", "17375:" + recipientPubkeyHex);

        if (since != null) {
            builder.since(since);
        }

        NostrServerSideFilter filter = builder.build();

        // Subscribe
        AutoCloseable subscription = nostrGateway.subscribe(
                subscriptionName,
                filter,
                event -> processIncomingProofEvent(event, recipientPrivateKeyHex, consumer)
        );

        activeSubscriptions.put(subscriptionName, subscription);
        return createManagedSubscription(subscriptionName, subscription);
    }

    /**
     * Subscribes to all proof events (own + incoming).
     * Convenience method combining both subscription types.
     *
     * @param subscriptionName   unique name for this subscription
     * @param walletPubkeyHex    wallet's public key (hex)
     * @param privateKeyHex      wallet's private key (hex) for decryption
     * @param since              only fetch events after this time (null for all)
     * @param consumer           callback for each proof
     * @return AutoCloseable to stop the subscription
     */
    public AutoCloseable subscribeToAllProofs(
            String subscriptionName,
            String walletPubkeyHex,
            String privateKeyHex,
            Instant since,
            Consumer<Nip60Proof> consumer) {

        LOGGER.info("nip60_proof_subscriber subscribing_to_all_proofs wallet={} since={}",
                walletPubkeyHex.substring(0, 8), since);

        // Build filter: (kind=7375 AND author=self) OR (kind=7375 AND #a=17375:self)
        NostrFilterBuilder builder = NostrFilterBuilder.newBuilder()
                .kinds(NOSTR_EVENT_KIND_CASHU_PROOF)
                .authors(walletPubkeyHex);

        if (since != null) {
            builder.since(since);
        }

        // OR-group: also match incoming transfers
        builder.orGroup()
                .kinds(NOSTR_EVENT_KIND_CASHU_PROOF)
                .tag("#a", "17375:" + walletPubkeyHex);

        if (since != null) {
            builder.since(since);
        }

        NostrServerSideFilter filter = builder.build();

        // Subscribe
        AutoCloseable subscription = nostrGateway.subscribe(
                subscriptionName,
                filter,
                event -> {
                    // Determine if own or incoming based on pubkey
                    boolean isOwnProof = event.pubkey().equalsIgnoreCase(walletPubkeyHex);
                    if (isOwnProof) {
                        processProofEvent(event, privateKeyHex, walletPubkeyHex, consumer);
                    } else {
                        // Any event not authored by this wallet is treated as a transfer and
                        // decrypted with the author's key.
                        processIncomingProofEvent(event, privateKeyHex, consumer);
                    }
                }
        );

        activeSubscriptions.put(subscriptionName, subscription);
        return createManagedSubscription(subscriptionName, subscription);
    }

    /**
     * Stops a subscription by name.
     *
     * @param subscriptionName name of the subscription to stop
     */
    public void closeSubscription(String subscriptionName) {
        // remove-then-close makes a second call for the same name a no-op. Close errors are logged
        // and not rethrown.
        AutoCloseable subscription = activeSubscriptions.remove(subscriptionName);
        if (subscription != null) {
            try {
                subscription.close();
                LOGGER.debug("nip60_proof_subscriber subscription_closed name={}", subscriptionName);
            } catch (Exception e) {
                LOGGER.warn("nip60_proof_subscriber subscription_close_error name={} error={}",
                        subscriptionName, e.getMessage());
            }
        }
    }

    /**
     * Stops all active subscriptions.
     */
    public void closeAll() {
        LOGGER.info("nip60_proof_subscriber closing_all_subscriptions count={}", activeSubscriptions.size());
        // ConcurrentHashMap's key set is weakly consistent, so removing entries inside the loop
        // does not throw. Subscriptions added during the loop may or may not be closed.
        for (String name : activeSubscriptions.keySet()) {
            closeSubscription(name);
        }
    }

    /**
     * Returns the number of active subscriptions.
     */
    public int getActiveSubscriptionCount() {
        return activeSubscriptions.size();
    }

    /**
     * Processes a proof event from the event's author.
     * Decrypts self-encrypted content.
     */
    private void processProofEvent(
            NostrEvent event,
            String privateKeyHex,
            String publicKeyHex,
            Consumer<Nip60Proof> consumer) {

        // Relays can deliver events outside the filter, so the kind is checked again before
        // decrypting.
        if (event.kind() != NOSTR_EVENT_KIND_CASHU_PROOF) {
            LOGGER.trace("nip60_proof_subscriber own_proof ignoring_non_proof_event event_id={} kind={}",
                    event.id(), event.kind());
            return;
        }

        // Every failure, whether decryption or the consumer itself, is caught and logged, so one
        // bad event never stops the subscription callback. The consumer's exceptions are swallowed
        // too.
        try {
            LOGGER.debug("nip60_proof_subscriber processing_own_proof event_id={}", event.id());

            // Decrypt self-encrypted content
            String decrypted = encryptionService.decryptFromSelf(privateKeyHex, publicKeyHex, event.content());

            // Parse decrypted content into Nip60Proof
            Nip60Proof proof = parseProofContent(event, decrypted);
            // A null proof means the content could not be parsed. That was already logged, and the
            // event is dropped.
            if (proof != null) {
                consumer.accept(proof);
            }

        } catch (Exception e) {
            LOGGER.warn("nip60_proof_subscriber proof_processing_error event_id={} error={}",
                    event.id(), e.getMessage());
        }
    }

    /**
     * Processes an incoming P2P proof transfer.
     * Decrypts using the sender's pubkey.
     */
    private void processIncomingProofEvent(
            NostrEvent event,
            String recipientPrivateKeyHex,
            Consumer<Nip60Proof> consumer) {

        if (event.kind() != NOSTR_EVENT_KIND_CASHU_PROOF) {
            LOGGER.trace("nip60_proof_subscriber incoming_proof ignoring_non_proof_event event_id={} kind={}",
                    event.id(), event.kind());
            return;
        }

        try {
            LOGGER.debug("nip60_proof_subscriber processing_incoming_proof event_id={} from={}",
                    event.id(), event.pubkey().substring(0, 8));

            // Decrypt using sender's pubkey
            String decrypted = encryptionService.decryptFromSender(
                    recipientPrivateKeyHex,
                    event.pubkey(),
                    event.content()
            );

            // Parse decrypted content into Nip60Proof
            Nip60Proof proof = parseProofContent(event, decrypted);
            if (proof != null) {
                consumer.accept(proof);
            }

        } catch (Exception e) {
            LOGGER.warn("nip60_proof_subscriber incoming_proof_processing_error event_id={} error={}",
                    event.id(), e.getMessage());
        }
    }

    /**
     * Parses decrypted proof content into a Nip60Proof object.
     */
    private Nip60Proof parseProofContent(NostrEvent event, String decryptedContent) {
        try {
            // The content must be a JSON object. A JSON array or plain text throws and is reported
            // as a parse error.
            Map<String, Object> contentMap = OBJECT_MAPPER.readValue(
                    decryptedContent,
                    new TypeReference<Map<String, Object>>() {}
            );

            String mintUrl = (String) contentMap.get("mint");
            List<?> proofsRaw = (List<?>) contentMap.get("proofs");

            List<Nip60Proof.ProofData> proofs = new ArrayList<>();
            // A missing "proofs" key yields an empty list rather than an error. Entries that are
            // not JSON objects are skipped.
            if (proofsRaw != null) {
                for (Object p : proofsRaw) {
                    if (p instanceof Map<?, ?> proofMap) {
                        // A proof without "amount" throws NullPointerException, and the whole
                        // event is rejected rather than just that proof. Any numeric type is
                        // accepted, for example 8.0 becomes 8.
                        long amount = ((Number) proofMap.get("amount")).longValue();
                        String secret = (String) proofMap.get("secret");
                        String c = (String) proofMap.get("C");
                        String id = (String) proofMap.get("id");
                        proofs.add(new Nip60Proof.ProofData(amount, secret, c, id));
                    }
                }
            }

            // Extract wallet d-tag from 'a' tag
            String walletDTag = extractWalletDTag(event);

            return Nip60Proof.builder()
                    .eventId(event.id())
                    .walletDTag(walletDTag)
                    .mintUrl(mintUrl)
                    .proofs(proofs)
                    .createdAt(event.createdAt().getEpochSecond())
                    .build();

        } catch (Exception e) {
            // Returns null instead of throwing; both callers check for null before invoking the
            // consumer.
            LOGGER.error("nip60_proof_subscriber parse_error event_id={} error={}", event.id(), e.getMessage());
            return null;
        }
    }

    /**
     * Extracts the wallet d-tag from the 'a' tag.
     * Tag format: ["a", "<kind>:<pubkey>:<d-tag>"]
     */
    private String extractWalletDTag(NostrEvent event) {
        if (event.tags() == null) return null;

        for (List<String> tag : event.tags()) {
            // Only the first "a" tag with at least three colon-separated parts is used. Tags with
            // fewer parts are skipped.
            if (tag.size() >= 2 && "a".equals(tag.get(0))) {
                // Extract d-tag from "<kind>:<pubkey>:<d-tag>"
                String aTagValue = tag.get(1);
                // For example, "37375:abcd:mywallet" gives "mywallet". A d-tag containing ":" is
                // cut at its first colon, and "17375:<pubkey>" with no d-tag gives null.
                String[] parts = aTagValue.split(":");
                if (parts.length >= 3) {
                    return parts[2]; // The d-tag part
                }
            }
        }
        return null;
    }

    /**
     * Creates a managed subscription that removes itself from the map on close.
     */
    private AutoCloseable createManagedSubscription(String subscriptionName, AutoCloseable inner) {
        // Closing removes the name from the map even if inner.close() then throws. The exception
        // then reaches the caller, unlike in closeSubscription.
        return () -> {
            activeSubscriptions.remove(subscriptionName);
            inner.close();
        };
    }
}
