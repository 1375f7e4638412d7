// Stand-in for the nsecbunkerd daemon that the nsec-bunker-java clients reach over Nostr relays
// (admin RPC and NIP-46): an in-process bunker that holds keys, policies and tokens in memory, signs
// events (NIP-01, BIP-340 Schnorr) and encrypts/decrypts (NIP-04, NIP-44) for real. Running bunkers
// are found by their public key, as a relay would route requests to them.
package xyz.lanlevio.nsecbunker.core.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import nostr.crypto.schnorr.Schnorr;
import nostr.encryption.MessageCipher04;
import nostr.encryption.MessageCipher44;

import org.bitcoinj.core.Bech32;

import xyz.lanlevio.nsecbunker.admin.AdminException;
import xyz.lanlevio.nsecbunker.core.exception.BunkerException;
import xyz.lanlevio.nsecbunker.core.model.BunkerKey;
import xyz.lanlevio.nsecbunker.core.model.BunkerPolicy;
import xyz.lanlevio.nsecbunker.core.model.BunkerToken;

public final class InProcessBunker {

    private static final Map<String, InProcessBunker> RUNNING = new ConcurrentHashMap<>();
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HexFormat HEX = HexFormat.of();

    private final String pubkey;
    private final Map<String, KeyEntry> keys = new ConcurrentHashMap<>();
    private final Map<String, BunkerPolicy> policies = new ConcurrentHashMap<>();
    private final Map<String, BunkerToken> tokens = new ConcurrentHashMap<>();

    private InProcessBunker(String pubkey) {
        this.pubkey = pubkey;
    }

    /**
     * Starts a bunker with a fresh identity key and makes it reachable by its public key.
     */
    public static InProcessBunker start() {
        InProcessBunker bunker = new InProcessBunker(HEX.formatHex(derivePublicKey(newSecretKey())));
        RUNNING.put(bunker.pubkey, bunker);
        return bunker;
    }

    public void stop() {
        RUNNING.remove(pubkey);
    }

    public String getPubkey() {
        return pubkey;
    }

    /** Finds the running bunker with this public key. */
    public static Optional<InProcessBunker> find(String bunkerPubkey) {
        return Optional.ofNullable(bunkerPubkey == null ? null : RUNNING.get(bunkerPubkey.toLowerCase()));
    }

    /** Finds the running bunker that holds a key with this public key (NIP-46 remote signer). */
    public static Optional<InProcessBunker> findHolder(String keyPubkey) {
        return RUNNING.values().stream().filter(b -> b.entryByPubkey(keyPubkey).isPresent()).findFirst();
    }

    // ---------------------------------------------------------------- keys (admin RPC)

    /**
     * Creates a key, generating it when {@code secret} is null, else importing it (nsec or hex).
     */
    public synchronized BunkerKey createKey(String name, String secret, String passphrase) {
        if (name == null || name.isBlank()) {
            throw new AdminException("Key name is required");
        }
        if (keys.containsKey(name)) {
            throw new AdminException("Key already exists: " + name);
        }
        byte[] secretKey = secret == null ? newSecretKey() : parseSecretKey(secret);
        String pub = HEX.formatHex(derivePublicKey(secretKey));
        KeyEntry entry = new KeyEntry(name, secretKey, pub, passphrase);
        keys.put(name, entry);
        return entry.toBunkerKey();
    }

    public List<BunkerKey> listKeys() {
        return keys.values().stream().map(KeyEntry::toBunkerKey).toList();
    }

    public BunkerKey getKey(String name) {
        return entry(name).toBunkerKey();
    }

    /** Unlocks a key; false when the passphrase does not match. */
    public boolean unlockKey(String name, String passphrase) {
        KeyEntry entry = entry(name);
        if (entry.passphrase != null && !MessageDigest.isEqual(
                entry.passphrase.getBytes(StandardCharsets.UTF_8),
                String.valueOf(passphrase).getBytes(StandardCharsets.UTF_8))) {
            return false;
        }
        entry.locked = false;
        return true;
    }

    public boolean deleteKey(String name) {
        KeyEntry removed = keys.remove(name);
        if (removed == null) {
            throw new AdminException("Key not found: " + name);
        }
        tokens.values().removeIf(t -> t.getKeyName().equals(name));
        return true;
    }

    // ---------------------------------------------------------------- policies (admin RPC)

    /** Stores a policy, keeping a supplied ID or assigning one. */
    public BunkerPolicy createPolicy(BunkerPolicy policy) {
        BunkerPolicy stored = policy.toBuilder()
            .id(policy.getId() != null ? policy.getId() : UUID.randomUUID().toString())
            .createdAt(policy.getCreatedAt() != null ? policy.getCreatedAt() : Instant.now())
            .build();
        policies.put(stored.getId(), stored);
        return stored;
    }

    public BunkerPolicy getPolicy(String id) {
        BunkerPolicy policy = policies.get(id);
        if (policy == null) {
            throw new AdminException("Policy not found: " + id);
        }
        return policy;
    }

    public List<BunkerPolicy> listPolicies() {
        return new ArrayList<>(policies.values());
    }

    public boolean deletePolicy(String id) {
        return policies.remove(id) != null;
    }

    // ---------------------------------------------------------------- tokens (admin RPC)

    public BunkerToken createToken(String keyName, String clientName, String policyId, Duration lifetime) {
        KeyEntry entry = entry(keyName);
        BunkerPolicy policy = policyId != null ? getPolicy(policyId) : null;
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        Instant now = Instant.now();
        BunkerToken token = BunkerToken.builder()
            .id(UUID.randomUUID().toString())
            .token(HEX.formatHex(secret))
            .keyName(keyName)
            .keyNpub(toNpub(entry.pubkey))
            .clientName(clientName)
            .policyId(policyId)
            .policyName(policy != null ? policy.getName() : null)
            .createdAt(now)
            .expiresAt(lifetime != null ? now.plus(lifetime) : null)
            .revoked(false)
            .build();
        tokens.put(token.getId(), token);
        return token;
    }

    public List<BunkerToken> listTokens() {
        return new ArrayList<>(tokens.values());
    }

    /** Revokes a token; false when it is unknown or already revoked. */
    public synchronized boolean revokeToken(String tokenId) {
        BunkerToken token = tokens.get(tokenId);
        if (token == null || token.isRevoked()) {
            return false;
        }
        tokens.put(tokenId, token.toBuilder().revoked(true).build());
        return true;
    }

    // ---------------------------------------------------------------- NIP-46 signer methods

    /**
     * Signs an unsigned event (JSON with kind, content, tags and optionally created_at) with the
     * key of this public key, and returns the signed NIP-01 event JSON.
     */
    public String signEvent(String keyPubkey, String unsignedEventJson) {
        KeyEntry entry = usableEntry(keyPubkey);
        try {
            JsonNode in = MAPPER.readTree(unsignedEventJson);
            long createdAt = in.hasNonNull("created_at") ? in.get("created_at").asLong() : Instant.now().getEpochSecond();
            int kind = in.get("kind").asInt();
            String content = in.hasNonNull("content") ? in.get("content").asText() : "";
            ArrayNode tags = in.has("tags") && in.get("tags").isArray() ? (ArrayNode) in.get("tags") : MAPPER.createArrayNode();

            ArrayNode commitment = MAPPER.createArrayNode();
            commitment.add(0).add(entry.pubkey).add(createdAt).add(kind).add(tags).add(content);
            byte[] id = MessageDigest.getInstance("SHA-256")
                .digest(MAPPER.writeValueAsString(commitment).getBytes(StandardCharsets.UTF_8));
            byte[] aux = new byte[32];
            RANDOM.nextBytes(aux);
            byte[] sig = Schnorr.sign(id, entry.secretKey, aux);

            ObjectNode out = MAPPER.createObjectNode();
            out.put("id", HEX.formatHex(id));
            out.put("pubkey", entry.pubkey);
            out.put("created_at", createdAt);
            out.put("kind", kind);
            out.set("tags", tags);
            out.put("content", content);
            out.put("sig", HEX.formatHex(sig));
            return MAPPER.writeValueAsString(out);
        } catch (Exception e) {
            throw new BunkerException("sign_event failed: " + e.getMessage(), e);
        }
    }

    public String nip04Encrypt(String keyPubkey, String peerPubkey, String plaintext) {
        return crypt(keyPubkey, () -> new MessageCipher04(usableEntry(keyPubkey).secretKey, HEX.parseHex(peerPubkey)).encrypt(plaintext));
    }

    public String nip04Decrypt(String keyPubkey, String peerPubkey, String ciphertext) {
        return crypt(keyPubkey, () -> new MessageCipher04(usableEntry(keyPubkey).secretKey, HEX.parseHex(peerPubkey)).decrypt(ciphertext));
    }

    public String nip44Encrypt(String keyPubkey, String peerPubkey, String plaintext) {
        return crypt(keyPubkey, () -> new MessageCipher44(usableEntry(keyPubkey).secretKey, HEX.parseHex(peerPubkey)).encrypt(plaintext));
    }

    public String nip44Decrypt(String keyPubkey, String peerPubkey, String ciphertext) {
        return crypt(keyPubkey, () -> new MessageCipher44(usableEntry(keyPubkey).secretKey, HEX.parseHex(peerPubkey)).decrypt(ciphertext));
    }

    // ---------------------------------------------------------------- helpers

    private interface CipherCall {
        String run() throws Exception;
    }

    private String crypt(String keyPubkey, CipherCall call) {
        usableEntry(keyPubkey);
        try {
            return call.run();
        } catch (BunkerException e) {
            throw e;
        } catch (Exception e) {
            throw new BunkerException("encryption request failed: " + e.getMessage(), e);
        }
    }

    private KeyEntry entry(String name) {
        KeyEntry entry = name == null ? null : keys.get(name);
        if (entry == null) {
            throw new AdminException("Key not found: " + name);
        }
        return entry;
    }

    private Optional<KeyEntry> entryByPubkey(String keyPubkey) {
        return keys.values().stream().filter(e -> e.pubkey.equalsIgnoreCase(keyPubkey)).findFirst();
    }

    private KeyEntry usableEntry(String keyPubkey) {
        KeyEntry entry = entryByPubkey(keyPubkey)
            .orElseThrow(() -> new BunkerException("Key not found for pubkey: " + keyPubkey));
        if (entry.locked) {
            throw new BunkerException("Key is locked: " + entry.name);
        }
        return entry;
    }

    private static byte[] newSecretKey() {
        try {
            return Schnorr.generatePrivateKey();
        } catch (Exception e) {
            throw new BunkerException("Key generation failed: " + e.getMessage(), e);
        }
    }

    private static byte[] derivePublicKey(byte[] secretKey) {
        try {
            return Schnorr.genPubKey(secretKey);
        } catch (Exception e) {
            throw new BunkerException("Invalid private key: " + e.getMessage(), e);
        }
    }

    private static byte[] parseSecretKey(String secret) {
        if (secret.matches("^[0-9a-fA-F]{64}$")) {
            return HEX.parseHex(secret);
        }
        if (secret.startsWith("nsec1")) {
            Bech32.Bech32Data data = Bech32.decode(secret);
            byte[] key = convertBits(data.data, 5, 8, false);
            if ("nsec".equals(data.hrp) && key.length == 32) {
                return key;
            }
        }
        throw new AdminException("Invalid private key: expected nsec or 64 hex characters");
    }

    /** Encodes a hex public key as a NIP-19 npub. */
    static String toNpub(String pubkeyHex) {
        return Bech32.encode(Bech32.Encoding.BECH32, "npub", convertBits(HEX.parseHex(pubkeyHex), 8, 5, true));
    }

    private static byte[] convertBits(byte[] in, int fromBits, int toBits, boolean pad) {
        int acc = 0;
        int bits = 0;
        int maxv = (1 << toBits) - 1;
        int maxAcc = (1 << (fromBits + toBits - 1)) - 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte b : in) {
            acc = ((acc << fromBits) | (b & 0xff)) & maxAcc;
            bits += fromBits;
            while (bits >= toBits) {
                bits -= toBits;
                out.write((acc >> bits) & maxv);
            }
        }
        if (pad && bits > 0) {
            out.write((acc << (toBits - bits)) & maxv);
        } else if (!pad && (bits >= fromBits || ((acc << (toBits - bits)) & maxv) != 0)) {
            throw new AdminException("Invalid bech32 padding");
        }
        return out.toByteArray();
    }

    private static final class KeyEntry {
        private final String name;
        private final byte[] secretKey;
        private final String pubkey;
        private final String passphrase;
        private volatile boolean locked;

        private KeyEntry(String name, byte[] secretKey, String pubkey, String passphrase) {
            this.name = name;
            this.secretKey = secretKey;
            this.pubkey = pubkey;
            this.passphrase = passphrase;
        }

        private BunkerKey toBunkerKey() {
            return BunkerKey.builder().name(name).pubkeyHex(pubkey).npub(toNpub(pubkey)).locked(locked).build();
        }
    }
}
