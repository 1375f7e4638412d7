/*
 * Sends and receives direct messages under the canonical identity key itself. Its encoded private
 * bytes serve as both the signing key and the DmCrypto44 key, and nostr-java derives the x-only
 * pubkey from them. send encrypts, puts the recipient p tag first, builds and signs a nostr-java
 * event of the NIP_04_DM kind, and publishes it for relay acks. list and get lazily open one
 * subscription whose relay-side filter asks for that kind referencing the identity pubkey. onEvent
 * decrypts accepted events against the counterparty key and appends them to the in-memory inbox
 * that list and get query.
 */
package xyz.lanlevio.wallet.core.nostr.dm;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import nostr.base.PrivateKey;
import nostr.base.PublicKey;
import nostr.event.BaseTag;
import nostr.event.impl.GenericEvent;
import nostr.event.tag.GenericTag;
import nostr.id.Identity;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;
import xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.security.WalletKeyManager;

/**
 * DM service backed by the canonical identity key.
 */
public class DmServiceNip44 implements DmService {

    private static final Logger LOGGER = Logger.getLogger(DmServiceNip44.class.getName());
    private static final HexFormat HEX = HexFormat.of();

    private final IdentityKeyService identityKeyService;
    private final NostrDmGateway gateway;
    private final DmCrypto44 crypto;

    /**
     * The cached key pair, set by ensureIdentityKeys under the instance lock; volatile so the
     * subscription callback reads current values.
     */
    private volatile String identityPubkeyHex;
    private volatile String identityPrivkeyHex;
    /**
     * Copy-on-write, so the callback can append while list and get stream over it.
     */
    private final List<DmMessage> inbox = new CopyOnWriteArrayList<>();
    /**
     * Null until subscribe succeeds; it doubles as the once-only flag for ensureSubscribed.
     */
    private volatile AutoCloseable subscriptionHandle;

    public DmServiceNip44(IdentityKeyService identityKeyService,
                          WalletKeyManager walletKeyManager,
                          NostrDmGateway gateway,
                          DmCrypto44 crypto) {
        this.identityKeyService = Objects.requireNonNull(identityKeyService);
        Objects.requireNonNull(walletKeyManager); // checked but not used
        this.gateway = Objects.requireNonNull(gateway);
        this.crypto = Objects.requireNonNull(crypto);
    }

    @Override
    public DmSendResult send(DmSendRequest request) {
        Objects.requireNonNull(request);
        // The recipient is required. The log line below also takes its first 16 characters, so a
        // shorter string throws StringIndexOutOfBoundsException before anything is encrypted or
        // sent.
        Objects.requireNonNull(request.recipientPubkeyHex(), "recipientPubkeyHex");

        ensureIdentityKeys();
        LOGGER.info("dm_send identity=" + (identityPubkeyHex != null ? identityPubkeyHex.substring(0, 16) + "..." : "null") + " recipient=" + request.recipientPubkeyHex().substring(0, 16) + "...");
        // Encrypted with the identity private key in hex; DmCrypto44 receives the recipient hex
        // unchanged.
        String payload = crypto.encrypt(identityPrivkeyHex, request.recipientPubkeyHex(), request.content());

        List<List<String>> tags = new ArrayList<>();
        // The recipient p tag goes first, so onEvent's first-p-tag lookup recovers it on receipt.
        tags.add(List.of("p", request.recipientPubkeyHex()));
        if (request.tags() != null && !request.tags().isEmpty()) {
            tags.addAll(request.tags());
        }
        Instant createdAt = request.createdAt() != null ? request.createdAt() : Instant.now();
        // Build a kind 4 event and sign it using nostr-java
        GenericEvent event = new GenericEvent();
        event.setPubKey(new PublicKey(identityPubkeyHex));
        event.setKind(TokenTransferKinds.NIP_04_DM);
        event.setContent(payload);
        // Nostr timestamps are whole seconds, so any fraction is dropped. For example,
        // 10:00:00.750 is published as 10:00:00, and the returned event carries that truncated
        // time.
        event.setCreatedAt(createdAt.getEpochSecond());
        event.setTags(convertToNostrJavaTags(tags));
        // Must run after every setter and before sign, because the id and signature cover the
        // serialized fields; a later change would leave them stale.
        event.update(); // compute id/raw data
        Identity identity = Identity.create(new PrivateKey(HEX.parseHex(identityPrivkeyHex)));
        identity.sign(event);

        // Convert the signed nostr-java event into our NostrEvent.
        NostrEvent signedEvent = new NostrEvent(
            event.getId(),
            event.getPubKey().toString(),
            event.getKind(),
            event.getContent(),
            Instant.ofEpochSecond(event.getCreatedAt()),
            tags,
            event.getSignature().toString()
        );

        List<String> acked = gateway.publishWithAcks(signedEvent);
        return new DmSendResult(signedEvent.id(), acked, signedEvent);
    }

    /**
     * Keeps one output tag per input tag so positions match. A null or empty tag becomes a tag
     * with an empty code, and null elements become empty strings; for example, ["p", null] becomes
     * code p with the parameter "".
     */
    private static List<BaseTag> convertToNostrJavaTags(List<List<String>> tags) {
        if (tags == null || tags.isEmpty()) return new ArrayList<>();
        List<BaseTag> result = new ArrayList<>(tags.size());
        for (List<String> tagElements : tags) {
            if (tagElements == null || tagElements.isEmpty()) {
                result.add(GenericTag.of("", new String[0]));
                continue;
            }
            String code = tagElements.get(0) != null ? tagElements.get(0) : "";
            String[] params = tagElements.subList(1, tagElements.size()).stream()
                .map(v -> v != null ? v : "")
                .toArray(String[]::new);
            result.add(GenericTag.of(code, params));
        }
        return result;
    }

    @Override
    public List<DmMessage> list(DmQuery query) {
        // Same selection as the NIP-04 service: inclusive since and until, null or empty author
        // and recipient sets disable those filters, results come newest first, and a negative
        // limit is clamped to zero.
        ensureSubscribed();
        return inbox.stream()
            .filter(m -> query.since() == null || !m.createdAt().isBefore(query.since()))
            .filter(m -> query.until() == null || !m.createdAt().isAfter(query.until()))
            .filter(m -> query.authors() == null || query.authors().isEmpty() || query.authors().contains(m.senderPubkeyHex()))
            .filter(m -> query.recipients() == null || query.recipients().isEmpty() || query.recipients().contains(m.recipientPubkeyHex()))
            .sorted((a, b) -> b.createdAt().compareTo(a.createdAt()))
            .limit(Math.max(0, query.limit()))
            .toList();
    }

    @Override
    public Optional<DmMessage> get(String eventId) {
        ensureSubscribed();
        return inbox.stream().filter(m -> m.eventId().equals(eventId)).findFirst();
    }

    /**
     * Runs once. The identity key's encoded private bytes are taken as a raw secp256k1 scalar, and
     * the pubkey is computed from them.
     */
    private synchronized void ensureIdentityKeys() {
        if (identityPubkeyHex != null && identityPrivkeyHex != null) {
            return;
        }
        IdentityKey identityKey = identityKeyService.loadOrCreate();

        // Get the raw private key bytes and convert to hex
        byte[] privKeyBytes = identityKey.privateKeyEncoded();
        this.identityPrivkeyHex = HEX.formatHex(privKeyBytes);

        identityKey.publicKeyHex();

        // Derive the x-only public key using nostr-java's Identity.create()
        var identity = Identity.create(new PrivateKey(privKeyBytes));
        // The raw x-only public key as lowercase hex; onEvent compares it case-insensitively.
        this.identityPubkeyHex = HEX.formatHex(identity.getPublicKey().getRawData());
    }

    private void ensureSubscribed() {
        if (subscriptionHandle != null) return;
        synchronized (this) {
            if (subscriptionHandle != null) return;
            // Keys come first because the relay filter needs the identity pubkey.
            ensureIdentityKeys();
            // The relay-side filter requests only events of the DM kind whose p tags reference the
            // identity pubkey.
            NostrServerSideFilter serverFilter = NostrFilterBuilder.newBuilder()
                .kinds(TokenTransferKinds.NIP_04_DM)
                .referencedPubKeys(identityPubkeyHex)
                .build();
            NostrSubscription sub = new NostrSubscription("dm-nip44", serverFilter);
            try {
                // Any failure, including the adapter's IllegalStateException, leaves the handle
                // null.
                subscriptionHandle = gateway.subscribe(sub, this::onEvent);
            } catch (Exception ignored) {
                // subscription stays unset so a later call retries
            }
        }
    }

    /**
     * There is no catch here. A throw from decryption, or from the log lines taking 16 characters
     * of a shorter sender or p-tag value, reaches the gateway's callback.
     */
    private void onEvent(NostrEvent event) {
        if (event.kind() != TokenTransferKinds.NIP_04_DM) return;
        String recipient = extractFirstTagValue(event.tags(), "p");
        String sender = event.pubkey();
        LOGGER.info("DmServiceNip44.onEvent: identityPubkeyHex=" + (identityPubkeyHex != null ? identityPubkeyHex.substring(0, 16) + "..." : "null"));
        LOGGER.info("DmServiceNip44.onEvent: event.pubkey (sender)=" + (sender != null ? sender.substring(0, 16) + "..." : "null"));
        LOGGER.info("DmServiceNip44.onEvent: p-tag (recipient)=" + (recipient != null ? recipient.substring(0, 16) + "..." : "null"));
        // Pubkeys are compared ignoring case; a missing p tag gives null, which never matches.
        boolean addressedToSelf = identityPubkeyHex != null && identityPubkeyHex.equalsIgnoreCase(recipient);
        boolean sentBySelf = identityPubkeyHex != null && identityPubkeyHex.equalsIgnoreCase(sender);
        LOGGER.info("DmServiceNip44.onEvent: addressedToSelf=" + addressedToSelf + " sentBySelf=" + sentBySelf);
        if (!addressedToSelf && !sentBySelf) {
            LOGGER.info("DmServiceNip44.onEvent: ignoring event - not addressed to or sent by self");
            return;
        }
        // The other party's key: the sender for incoming messages, or the p-tag recipient for
        // messages this identity sent.
        String counterpartyPubkey = addressedToSelf ? sender : recipient;
        LOGGER.info("DmServiceNip44.onEvent: decrypting with counterpartyPubkey=" + (counterpartyPubkey != null ? counterpartyPubkey.substring(0, 16) + "..." : "null"));
        String decrypted = crypto.decrypt(identityPrivkeyHex, counterpartyPubkey, event.content());
        if (decrypted == null) {
            LOGGER.warning("DmServiceNip44.onEvent: decryption failed!");
            return;
        }
        LOGGER.info("DmServiceNip44.onEvent: decryption successful, adding to inbox");
        // Appended in arrival order without deduplication.
        inbox.add(new DmMessage(event.id(), sender, recipient, decrypted, event.createdAt(), event.tags()));
    }

    /**
     * The first matching tag with a value wins; bare or empty tags are skipped, and null is
     * returned if none match.
     */
    private static String extractFirstTagValue(List<List<String>> tags, String code) {
        if (tags == null) return null;
        for (List<String> t : tags) {
            if (t == null || t.isEmpty()) continue;
            if (code.equals(t.get(0)) && t.size() >= 2) return t.get(1);
        }
        return null;
    }
}
