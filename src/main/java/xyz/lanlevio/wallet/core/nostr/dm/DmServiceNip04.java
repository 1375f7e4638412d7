/*
 * Gives the wallet a NIP-04 direct-message channel under a secp256k1 key that HMAC-SHA256 derives
 * from the wallet signing key. send loads the identity and signing keys, then derives the DM key
 * or reuses the cached one. It encrypts through DmCrypto, puts the recipient's p tag first, signs
 * with nostr-java and publishes through the gateway. list and get open one subscription on first
 * use. onEvent keeps only DM-kind events sent by or addressed to the DM pubkey, decrypts them
 * against the counterparty key and appends them to an in-memory inbox, which list and get then
 * filter.
 */
package xyz.lanlevio.wallet.core.nostr.dm;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

import nostr.base.PrivateKey;
import nostr.event.impl.GenericEvent;
import nostr.id.Identity;

import xyz.lanlevio.wallet.core.crypto.DigestPool;
import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;
import xyz.lanlevio.wallet.core.nostr.adapter.NostrEventAdapter;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.security.WalletKeyManager;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * NIP-04 DM service implementation: derives a secp256k1 keypair from the wallet key,
 * publishes kind:4 events, and exposes a simple in-memory inbox filled from gateway subscriptions.
 *
 * <p>Message storage is in-memory and not persisted.</p>
 */
public class DmServiceNip04 implements DmService {

    /**
     * secp256k1 parameters; DOMAIN repackages them so that G and the order n are at hand for key
     * derivation and public-key computation.
     */
    private static final X9ECParameters CURVE_PARAMS = SECNamedCurves.getByName("secp256k1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(
        CURVE_PARAMS.getCurve(),
        CURVE_PARAMS.getG(),
        CURVE_PARAMS.getN(),
        CURVE_PARAMS.getH()
    );
    private static final HexFormat HEX = HexFormat.of();

    private final IdentityKeyService identityKeyService;
    private final WalletKeyManager walletKeyManager;
    private final NostrDmGateway gateway;
    private final DmCrypto crypto;

    /**
     * The gateway callback appends here while list and get stream over it; a copy-on-write list
     * lets those reads iterate a stable snapshot without locking.
     */
    private final List<DmMessage> inbox = new CopyOnWriteArrayList<>();
    /**
     * Stays null until a subscribe call succeeds; ensureSubscribed uses it as its once-only flag,
     * so a failed attempt is retried on the next list or get.
     */
    private volatile AutoCloseable subscriptionHandle;
    /**
     * The DM x-only pubkey (64 lowercase hex chars) and its private scalar are set together under
     * the lock in ensureSelfKey and read without locking by onEvent, hence volatile.
     */
    private volatile String selfPubkeyHex;
    private volatile BigInteger selfPriv;

    public DmServiceNip04(IdentityKeyService identityKeyService,
                          WalletKeyManager walletKeyManager,
                          NostrDmGateway gateway,
                          DmCrypto crypto) {
        // Each dependency is required; a null argument fails here with a NullPointerException
        // naming it, rather than later inside send or the subscription.
        this.identityKeyService = Objects.requireNonNull(identityKeyService, "identityKeyService");
        this.walletKeyManager = Objects.requireNonNull(walletKeyManager, "walletKeyManager");
        this.gateway = Objects.requireNonNull(gateway, "gateway");
        this.crypto = Objects.requireNonNull(crypto, "crypto");
    }

    @Override
    public DmSendResult send(DmSendRequest request) {
        Objects.requireNonNull(request, "request");

        // Both keys are loaded on every send, but only the first call's signing key matters,
        // because ensureSelfKey returns the cached scalar once it is set.
        IdentityKey identityKey = identityKeyService.loadOrCreate();
        WalletSigningKey signingKey = walletKeyManager.loadOrCreate(identityKey);
        BigInteger senderPriv = ensureSelfKey(signingKey);
        // The public key is the affine x of d·G after normalize, which equals the cached
        // selfPubkeyHex for the same d.
        BigInteger senderPubX = DOMAIN.getG().multiply(senderPriv).normalize().getAffineXCoord().toBigInteger();
        String senderPubkeyHex = toFixedHex(senderPubX, 32);

        // The 32-byte private key goes in as 64 hex chars together with the recipient pubkey;
        // DmCrypto turns them into the ciphertext stored as the event content.
        String senderPrivHex = toFixedHex(senderPriv, 32);
        String payload = crypto.encrypt(senderPrivHex, request.recipientPubkeyHex(), request.content());

        // Tags: ensure "p" tag present for recipient
        List<List<String>> tags = new ArrayList<>();
        // The recipient p tag goes first, so extractFirstTagValue, which takes the first p tag,
        // reads it back as the recipient even if the caller's tags add more p entries.
        tags.add(List.of("p", request.recipientPubkeyHex()));
        if (request.tags() != null && !request.tags().isEmpty()) {
            tags.addAll(request.tags());
        }

        Instant createdAt = request.createdAt() != null ? request.createdAt() : Instant.now();
        NostrEvent unsigned = NostrEvent.unsigned(senderPubkeyHex, TokenTransferKinds.NIP_04_DM, payload, createdAt,
                tags);
        // Signed with the DM key that the pubkey names, so relays accept it and the peer derives
        // the same NIP-04 secret from it
        GenericEvent signable = NostrEventAdapter.toNostrJavaEvent(unsigned);
        // toFixed yields exactly 32 big-endian bytes for PrivateKey; sign fills in the id and
        // signature on signable.
        Identity.create(new PrivateKey(toFixed(senderPriv, 32))).sign(signable);
        // Rebuilt from the signed event, so the published NostrEvent carries the id and signature
        // while keeping the original tag list and timestamp.
        NostrEvent event = new NostrEvent(signable.getId(), senderPubkeyHex, TokenTransferKinds.NIP_04_DM, payload,
                createdAt, tags, signable.getSignature().toString());

        // The acks are whatever the gateway reports; a gateway that relies on the interface
        // default publishes and returns an empty list.
        List<String> acked = gateway.publishWithAcks(event);
        return new DmSendResult(event.id(), acked, event);
    }

    @Override
    public List<DmMessage> list(DmQuery query) {
        Objects.requireNonNull(query, "query");
        // Opens the subscription on first use. since and until are inclusive, and a null or empty
        // author or recipient set disables that filter. Results come newest first, and a negative
        // limit is clamped to zero, so a limit of -3 returns an empty list.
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
        Objects.requireNonNull(eventId, "eventId");
        ensureSubscribed();
        // Matches by exact, case-sensitive id; if the same event was added twice, the copy added
        // first is returned.
        return inbox.stream().filter(m -> m.eventId().equals(eventId)).findFirst();
    }

    /**
     * Synchronized so that concurrent first callers derive the key only once. After the first call
     * the argument is ignored and the cached scalar is returned, so the DM key stays fixed for
     * this instance.
     */
    private synchronized BigInteger ensureSelfKey(WalletSigningKey signingKey) {
        if (selfPriv != null && selfPubkeyHex != null) {
            return selfPriv;
        }
        BigInteger d = deriveSecp256k1Key(signingKey, "dm");
        BigInteger x = DOMAIN.getG().multiply(d).normalize().getAffineXCoord().toBigInteger();
        selfPriv = d;
        selfPubkeyHex = toFixedHex(x, 32);
        return selfPriv;
    }

    /**
     * Double-checked on the volatile handle: the unlocked check is the fast path, and the locked
     * check stops two threads from both subscribing.
     */
    private void ensureSubscribed() {
        if (subscriptionHandle != null) return;
        synchronized (this) {
            if (subscriptionHandle != null) return;
            var id = identityKeyService.loadOrCreate();
            var sk = walletKeyManager.loadOrCreate(id);
            // The self key must exist before events flow in; while selfPubkeyHex is null, onEvent
            // drops every event.
            ensureSelfKey(sk);

            // The predicate selects by kind only, so events for other keys may arrive; onEvent
            // narrows them to this key.
            NostrSubscription sub = new NostrSubscription("dm-nip04", e -> e.kind() == TokenTransferKinds.NIP_04_DM);
            try {
                // GatewayDmAdapter turns subscribe failures into IllegalStateException, which the
                // catch absorbs, leaving the handle null.
                subscriptionHandle = gateway.subscribe(sub, this::onEvent);
            } catch (Exception ignored) {
                // If subscription fails, keep ephemeral inbox; caller can retry later.
            }
        }
    }

    private void onEvent(NostrEvent event) {
        try {
            if (event.kind() != TokenTransferKinds.NIP_04_DM) return;
            String recipient = extractFirstTagValue(event.tags(), "p");
            String sender = event.pubkey();
            // The match ignores case. Messages this key sent are stored too, because NIP-04
            // derives the same shared secret from our private key and the recipient's public key
            // as the recipient does from theirs.
            boolean addressedToSelf = selfPubkeyHex != null && selfPubkeyHex.equalsIgnoreCase(recipient);
            boolean sentBySelf = selfPubkeyHex != null && selfPubkeyHex.equalsIgnoreCase(sender);
            if (!addressedToSelf && !sentBySelf) return;

            // peer pubkey for decryption (counterparty) must be valid hex
            String peerHex = addressedToSelf ? sender : recipient;
            // Only checks that the peer key parses as hex. A null, odd-length or non-hex value
            // throws, and the outer catch drops the event; for example, a self-sent event without
            // a p tag has a null peer and is dropped here.
            HEX.parseHex(peerHex);

            // Decrypt with our private key using the peer (counterparty) x-only pubkey
            String selfPrivHex = toFixedHex(selfPriv, 32);
            String decrypted = crypto.decrypt(selfPrivHex, addressedToSelf ? sender : recipient, event.content());
            // A null result means the content could not be decrypted, so the event is skipped.
            if (decrypted == null) return;

            DmMessage msg = new DmMessage(
                event.id(),
                sender,
                recipient,
                decrypted,
                event.createdAt(),
                event.tags()
            );
            // Stored in arrival order without deduplication.
            inbox.add(msg);
        } catch (Exception ignored) {
            // best-effort only
        }
    }

    // Helpers

    private static BigInteger deriveSecp256k1Key(WalletSigningKey key, String context) {
        // The HMAC key is privateKey||salt||publicKey, and the message is a label carrying
        // context, iteration count and counter. A result that reduces to zero mod n retries with
        // the next counter, for at most 11 tries (c=0..10). Any failure, including the exhausted
        // loop's exception, is rethrown as IllegalStateException wrapping the cause.
        try {
            byte[] material = concat(key.privateKey(), key.salt(), key.publicKey());
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(material, "HmacSHA256"));
            int counter = 0;
            while (counter <= 10) {
                byte[] out = mac.doFinal(("cashu:dm:" + context + ":i=" + key.iterations() + ":c=" + counter).getBytes(StandardCharsets.UTF_8));
                // Reading the output as unsigned and reducing mod n gives 0..n-1; with the zero
                // check, the key lies in 1..n-1.
                BigInteger d = new BigInteger(1, out).mod(DOMAIN.getN());
                if (d.signum() != 0) return d;
                counter++;
            }
            throw new IllegalStateException("Failed to derive secp256k1 key");
        } catch (Exception e) {
            throw new IllegalStateException("Failed to derive secp256k1 DM key", e);
        }
    }

    /**
     * Recovers the even-y point for an x coordinate from y² = x³ + b (secp256k1 has a = 0).
     * Returns null when x³ + b has no square root; validatePoint throws if the point is off the
     * curve.
     */
    private static ECPoint liftX(byte[] xBytes) {
        BigInteger x = new BigInteger(1, xBytes);
        ECFieldElement xField = CURVE_PARAMS.getCurve().fromBigInteger(x);
        ECFieldElement alpha = xField.multiply(xField.square()).add(CURVE_PARAMS.getCurve().getB());
        ECFieldElement beta = alpha.sqrt();
        if (beta == null) return null;
        BigInteger y = beta.toBigInteger();
        // Subtracting an odd root from the field prime p gives the other root, p - y, which is
        // even.
        if (y.testBit(0)) { // choose even y
            y = ((ECCurve.AbstractFp) CURVE_PARAMS.getCurve()).getQ().subtract(y);
        }
        return CURVE_PARAMS.getCurve().validatePoint(x, y);
    }

    private static byte[] sha256(byte[] in) {
        return DigestPool.sha256(in);
    }

    /**
     * toByteArray is two's-complement, so it may add a leading zero byte or come out shorter than
     * len. A 32-byte scalar with its top bit set gives 33 bytes: srcPos 1, destPos 0, copy 32. A
     * 31-byte value gives srcPos 0, destPos 1, copy 31, left-padding one zero byte.
     */
    private static byte[] toFixed(BigInteger v, int len) {
        byte[] b = v.toByteArray();
        if (b.length == len) return b;
        byte[] out = new byte[len];
        int srcPos = Math.max(0, b.length - len);
        int destPos = Math.max(0, len - b.length);
        int copy = Math.min(len, b.length);
        System.arraycopy(b, srcPos, out, destPos, copy);
        return out;
    }

    /**
     * HexFormat.of() is lowercase, so a len of 32 yields 64 lowercase hex chars, the form that
     * onEvent compares case-insensitively.
     */
    private static String toFixedHex(BigInteger v, int len) { return HEX.formatHex(toFixed(v, len)); }

    private static byte[] concat(byte[]... arrs) {
        int total = 0; for (byte[] a : arrs) total += a.length;
        byte[] out = new byte[total]; int pos = 0;
        for (byte[] a : arrs) { System.arraycopy(a, 0, out, pos, a.length); pos += a.length; }
        return out;
    }

    /**
     * Returns the second element of the first tag whose code matches and that has a value. Bare
     * tags like ["p"] are skipped, and null is returned when nothing matches or tags is null.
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
