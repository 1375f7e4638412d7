package xyz.lanlevio.wallet.nip60;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.nip60.model.Nip60History;
import xyz.lanlevio.wallet.nip60.model.Nip60Proof;
import xyz.lanlevio.wallet.nip60.model.Nip60Wallet;
import xyz.lanlevio.wallet.nip60.model.VoucherTransaction;

/**
 * Publishes NIP-60 events (wallet, proof, history) to Nostr relays.
 * <p>
 * This service builds events using {@link Nip60EventBuilder} and handles:
 * - Encryption of private content
 * - Publishing to configured relays
 */
public class Nip60ProofPublisher {

    private static final Logger LOGGER = LoggerFactory.getLogger(Nip60ProofPublisher.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final NostrGatewayService nostrGateway;
    private final Nip60EncryptionService encryptionService;

    /**
     * Creates a new proof publisher.
     *
     * @param nostrGateway       gateway for publishing events
     * @param encryptionService  service for content encryption
     */
    public Nip60ProofPublisher(NostrGatewayService nostrGateway, Nip60EncryptionService encryptionService) {
        this.nostrGateway = nostrGateway;
        this.encryptionService = encryptionService;
    }

    /**
     * Publishes a wallet event.
     *
     * @param wallet           the wallet to publish
     * @param ownerPrivateKey  owner's private key (hex) for encryption
     * @param ownerPublicKey   owner's public key (hex)
     * @return the created event ID
     */
    public String publishWallet(Nip60Wallet wallet, String ownerPrivateKey, String ownerPublicKey) {
        return publishWallet(wallet, ownerPrivateKey, ownerPublicKey, null);
    }

    /**
     * Publishes a wallet event to specific relays.
     *
     * @param wallet           the wallet to publish
     * @param ownerPrivateKey  owner's private key (hex) for encryption
     * @param ownerPublicKey   owner's public key (hex)
     * @param relayUrls        optional relay URLs (null for default)
     * @return the created event ID
     */
    public String publishWallet(Nip60Wallet wallet, String ownerPrivateKey, String ownerPublicKey,
                                 Collection<String> relayUrls) {
        // Calls wallet.dTag() before any other step, so a null wallet fails here, before any event
        // is built or encrypted.
        LOGGER.info("Publishing wallet event: dTag={}", wallet.dTag());

        // The builder's map is expected to carry "content", "pubkey", "kind", "created_at" and
        // "tags". createEvent reads each key by a hard cast, so a missing or differently typed
        // value fails there and nothing is published.
        Map<String, Object> eventMap = Nip60EventBuilder.buildWalletEvent(wallet, ownerPublicKey);
        String plainContent = (String) eventMap.get("content");

        // Encrypt content for self
        String encryptedContent = encryptionService.encryptForSelf(ownerPrivateKey, ownerPublicKey, plainContent);

        // Build and publish event
        NostrEvent event = createEvent(eventMap, encryptedContent);
        // A null relayUrls is passed through unchanged, and the gateway reads it as the default
        // relay set. The returned id is valid only if publish returns without throwing.
        nostrGateway.publish(event, relayUrls);

        LOGGER.info("Published wallet event: id={}", event.id());
        return event.id();
    }

    /**
     * Publishes a proof event (default relays).
     *
     * @param proof            the proof set to publish
     * @param ownerPrivateKey  owner's private key (hex) for encryption
     * @param ownerPublicKey   owner's public key (hex)
     * @return the created event ID
     */
    public String publishProof(Nip60Proof proof, String ownerPrivateKey, String ownerPublicKey) {
        return publishProof(proof, ownerPrivateKey, ownerPublicKey, null);
    }

    /**
     * Publishes a proof event to specific relays.
     *
     * @param proof            the proof set to publish
     * @param ownerPrivateKey  owner's private key (hex) for encryption
     * @param ownerPublicKey   owner's public key (hex)
     * @param relayUrls        optional relay URLs (null for default)
     * @return the created event ID
     */
    public String publishProof(Nip60Proof proof, String ownerPrivateKey, String ownerPublicKey,
                                Collection<String> relayUrls) {
        // substring(0, 8) throws StringIndexOutOfBoundsException when the key is shorter than 8
        // characters. Callers must pass a full hex key, and proof.proofs() must not be null.
        LOGGER.info("nip60_publish proof_event_start mint_url={} proof_count={} owner_pubkey={}",
            proof.mintUrl(), proof.proofs().size(), ownerPublicKey.substring(0, 8));

        Map<String, Object> eventMap = Nip60EventBuilder.buildProofEvent(proof, ownerPublicKey);
        // Logs only the first 8 characters of the pubkey, and logs tags in plain form because tags
        // are never encrypted.
        LOGGER.debug("nip60_publish proof_event_built kind={} pubkey={} tags={}",
            eventMap.get("kind"), ((String) eventMap.get("pubkey")).substring(0, 8), eventMap.get("tags"));

        String plainContent = (String) eventMap.get("content");

        // Encrypt content for self
        String encryptedContent = encryptionService.encryptForSelf(ownerPrivateKey, ownerPublicKey, plainContent);
        // Logs only lengths, never the plain content, since the content holds the ecash proofs.
        LOGGER.debug("nip60_publish proof_content_encrypted plain_len={} encrypted_len={}",
            plainContent.length(), encryptedContent.length());

        // Build and publish event
        NostrEvent event = createEvent(eventMap, encryptedContent);
        // event.id() is read here before publish, so createEvent must produce an event whose id is
        // already set. The id is also cut to 8 characters and needs at least that length.
        LOGGER.info("nip60_publish proof_event_publishing id={} kind={} pubkey={} relays={}",
            event.id().substring(0, 8), event.kind(), event.pubkey().substring(0, 8),
            relayUrls != null ? relayUrls : "default");
        nostrGateway.publish(event, relayUrls);

        LOGGER.info("nip60_publish proof_event_published id={}", event.id());
        return event.id();
    }

    /**
     * Publishes a proof event for a recipient (P2P transfer).
     * <p>
     * The event carries the sender's pubkey but its content is encrypted for the recipient.
     *
     * @param proof              the proof set to publish
     * @param senderPrivateKey   sender's private key (hex)
     * @param senderPublicKey    sender's public key (hex)
     * @param recipientPublicKey recipient's public key (hex)
     * @return the created event ID
     */
    public String publishProofForRecipient(Nip60Proof proof, String senderPrivateKey,
                                            String senderPublicKey, String recipientPublicKey) {
        return publishProofForRecipient(proof, senderPrivateKey, senderPublicKey, recipientPublicKey, null);
    }

    /**
     * Publishes a proof event for a recipient (P2P transfer) to specific relays.
     *
     * @param proof              the proof set to publish
     * @param senderPrivateKey   sender's private key (hex)
     * @param senderPublicKey    sender's public key (hex)
     * @param recipientPublicKey recipient's public key (hex)
     * @param relayUrls          optional relay URLs (null for default)
     * @return the created event ID
     */
    public String publishProofForRecipient(Nip60Proof proof, String senderPrivateKey,
                                            String senderPublicKey, String recipientPublicKey,
                                            Collection<String> relayUrls) {
        LOGGER.info("Publishing proof event for recipient: mintUrl={}, proofCount={}, recipient={}",
            proof.mintUrl(), proof.proofs().size(), recipientPublicKey.substring(0, 8) + "...");

        // The map is built with the recipient's key, so any recipient references the builder puts
        // in the tags point at the recipient's wallet. This matches the "#a" = "17375:<pubkey>"
        // filter in Nip60ProofSubscriber.subscribeToIncomingProofs.
        Map<String, Object> eventMap = Nip60EventBuilder.buildProofEvent(proof, recipientPublicKey);
        // Relays match "#a" values exactly, so the value that filter asks for is added as is.
        @SuppressWarnings("unchecked")
        List<List<String>> tags = (List<List<String>>) eventMap.get("tags");
        tags.add(List.of("a", "17375:" + recipientPublicKey));
        String plainContent = (String) eventMap.get("content");

        // Encrypt content for recipient (not for self)
        String encryptedContent = encryptionService.encryptForRecipient(
            senderPrivateKey, recipientPublicKey, plainContent);

        // Replace pubkey in eventMap with sender's public key
        eventMap.put("pubkey", senderPublicKey);

        // Build and publish event
        NostrEvent event = createEvent(eventMap, encryptedContent);
        nostrGateway.publish(event, relayUrls);

        LOGGER.info("Published proof event for recipient: id={}", event.id());
        return event.id();
    }

    /**
     * Publishes a history event (default relays).
     *
     * @param history          the transaction history entry
     * @param ownerPrivateKey  owner's private key (hex) for encryption
     * @param ownerPublicKey   owner's public key (hex)
     * @return the created event ID
     */
    public String publishHistory(Nip60History history, String ownerPrivateKey, String ownerPublicKey) {
        return publishHistory(history, ownerPrivateKey, ownerPublicKey, null);
    }

    /**
     * Publishes a history event to specific relays.
     *
     * @param history          the transaction history entry
     * @param ownerPrivateKey  owner's private key (hex) for encryption
     * @param ownerPublicKey   owner's public key (hex)
     * @param relayUrls        optional relay URLs (null for default)
     * @return the created event ID
     */
    public String publishHistory(Nip60History history, String ownerPrivateKey, String ownerPublicKey,
                                  Collection<String> relayUrls) {
        // The amount is logged in plain form. Only the event content is encrypted.
        LOGGER.info("Publishing history event: direction={}, amount={}",
            history.direction(), history.amount());

        Map<String, Object> eventMap = Nip60EventBuilder.buildHistoryEvent(history, ownerPublicKey);
        String plainContent = (String) eventMap.get("content");

        // Encrypt content for self
        String encryptedContent = encryptionService.encryptForSelf(ownerPrivateKey, ownerPublicKey, plainContent);

        // Build and publish event
        NostrEvent event = createEvent(eventMap, encryptedContent);
        nostrGateway.publish(event, relayUrls);

        LOGGER.info("Published history event: id={}", event.id());
        return event.id();
    }

    /**
     * Publishes a voucher transaction history event.
     *
     * @param transaction      the voucher transaction details
     * @param walletDTag       the wallet's d-tag for 'a' tag linking
     * @param proofRefs        proof event references (minted/destroyed proofs)
     * @param ownerPrivateKey  owner's private key (hex) for encryption
     * @param ownerPublicKey   owner's public key (hex)
     * @return the created event ID
     */
    public String publishVoucherTransaction(
            VoucherTransaction transaction,
            String walletDTag,
            List<Nip60History.ProofEventRef> proofRefs,
            String ownerPrivateKey,
            String ownerPublicKey) {
        return publishVoucherTransaction(transaction, walletDTag, proofRefs, ownerPrivateKey, ownerPublicKey, null);
    }

    /**
     * Publishes a voucher transaction history event to specific relays.
     *
     * @param transaction      the voucher transaction details
     * @param walletDTag       the wallet's d-tag for 'a' tag linking
     * @param proofRefs        proof event references (minted/destroyed proofs)
     * @param ownerPrivateKey  owner's private key (hex) for encryption
     * @param ownerPublicKey   owner's public key (hex)
     * @param relayUrls        optional relay URLs (null for default)
     * @return the created event ID
     */
    public String publishVoucherTransaction(
            VoucherTransaction transaction,
            String walletDTag,
            List<Nip60History.ProofEventRef> proofRefs,
            String ownerPrivateKey,
            String ownerPublicKey,
            Collection<String> relayUrls) {
        LOGGER.info("Publishing voucher transaction: type={}, faceValue={} {}, direction={}",
                transaction.txType(), transaction.faceValue(), transaction.faceUnit(), transaction.direction());

        // Build voucher history event map
        Map<String, Object> eventMap = Nip60EventBuilder.buildVoucherHistoryEvent(
                transaction, ownerPublicKey, walletDTag, proofRefs);

        String plainContent = (String) eventMap.get("content");

        // Encrypt content for self
        String encryptedContent = encryptionService.encryptForSelf(
                ownerPrivateKey, ownerPublicKey, plainContent);

        // Build and publish event
        NostrEvent event = createEvent(eventMap, encryptedContent);
        nostrGateway.publish(event, relayUrls);

        LOGGER.info("Published voucher transaction event: id={}", event.id());
        return event.id();
    }

    /**
     * Creates an unsigned NostrEvent from the event map with encrypted content.
     *
     * @param eventMap         the event map from EventBuilder
     * @param encryptedContent the encrypted content
     * @return unsigned NostrEvent ready for signing
     */
    private NostrEvent createEvent(Map<String, Object> eventMap, String encryptedContent) {
        String pubkey = (String) eventMap.get("pubkey");
        // Unboxing casts: "kind" must be an Integer and "created_at" a Long. A Long kind or an
        // Integer timestamp throws ClassCastException, and a missing key throws
        // NullPointerException.
        int kind = (int) eventMap.get("kind");
        long createdAt = (long) eventMap.get("created_at");

        // Unchecked cast. A tag list of another element type fails only later, when elements are
        // read as strings.
        @SuppressWarnings("unchecked")
        List<List<String>> tags = (List<List<String>>) eventMap.get("tags");

        return NostrEvent.unsigned(
                pubkey,
                kind,
                encryptedContent,
                Instant.ofEpochSecond(createdAt),
                tags
        );
    }
}
