package xyz.lanlevio.wallet.core.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import nostr.base.PrivateKey;
import nostr.base.PublicKey;
import nostr.id.Identity;

import xyz.lanlevio.wallet.core.StoragePaths;
import xyz.lanlevio.wallet.core.util.ConstantTime;

/**
 * Manages secp256k1 identity keys for Nostr operations using nostr-java.
 *
 * <p>This service uses {@link nostr.id.Identity} from nostr-java for key management.
 *
 * <p>Keys are persisted in a file inside the wallet home directory.
 */
public class IdentityKeyService {
    private static final Logger LOGGER = Logger.getLogger(IdentityKeyService.class.getName());
    private static final HexFormat HEX = HexFormat.of();

    private final ReentrantLock lock = new ReentrantLock();
    private final Path walletHome;
    private final Path identityFile;

    /**
     * Creates a service targeting the default storage root.
     *
     * <p>Example configuration:</p>
     *
     * <pre>{@code
     * IdentityKeyService identityService = new IdentityKeyService();
     * IdentityKey key = identityService.loadOrCreate();
     * String pubHex = key.publicKeyHex();
     * }</pre>
     */
    public IdentityKeyService() {
        this(StoragePaths.walletHome());
    }

    /**
     * Creates a service using the supplied wallet home directory (useful in tests).
     *
     * <p>Example configuration:</p>
     *
     * <pre>{@code
     * Path walletHome = Path.of("/tmp/wallet");
     * IdentityKeyService identityService = new IdentityKeyService(walletHome);
     * IdentityKey key = identityService.loadOrCreate();
     * PrivateKey priv = key.getNostrPrivateKey();
     * }</pre>
     *
     * @param walletHome wallet data root
     */
    public IdentityKeyService(Path walletHome) {
        // The field is reassigned from the checked argument, so a null home fails here instead of
        // on first file access.
        this.walletHome = Objects.requireNonNull(walletHome, "walletHome");
        this.identityFile = walletHome.resolve("identity.keys");
    }

    /**
     * Loads the persisted key or creates a new one if missing.
     *
     * <p>Example configuration:</p>
     *
     * <pre>{@code
     * IdentityKeyService identityService = new IdentityKeyService();
     * IdentityKey key = identityService.loadOrCreate();
     * String pubHex = key.publicKeyHex();
     * }</pre>
     *
     * @return identity key bundle (uses nostr-java keys)
     */
    public IdentityKey loadOrCreate() {
        // The lock serialises check-then-create inside this instance, so two callers cannot each
        // generate a different identity; other instances are not covered.
        lock.lock();
        try {
            if (Files.exists(identityFile)) {
                LOGGER.info("IdentityKeyService: loading existing identity from " + identityFile);
                IdentityKey key = load();

                // Debug: Log whether the stored public key matches the one derived from the private key
                Identity derived = Identity.create(new PrivateKey(key.privateKeyEncoded()));
                String derivedPubHex = HEX.formatHex(derived.getPublicKey().getRawData());
                String storedPubHex = key.publicKeyHex();

                // substring(0, 16) expects at least 16 hex characters, which holds for the 32-byte
                // keys handled here.
                LOGGER.info("IdentityKeyService: stored pubkey=" + storedPubHex.substring(0, 16) +
                          " derived pubkey=" + derivedPubHex.substring(0, 16) +
                          " match=" + ConstantTime.hexEquals(storedPubHex, derivedPubHex));

                return key;
            }
            LOGGER.info("IdentityKeyService: creating new identity at " + identityFile);
            return createAndStore();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load identity key", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Loads identity keys from file.
     *
     * <p>Supports both new nostr-java format (hex strings) and legacy Java format (Base64).
     * Legacy keys are automatically migrated to nostr-java format on first load.
     */
    private IdentityKey load() throws IOException {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(identityFile)) {
            props.load(in);
        }

        String privHex = props.getProperty("private");
        String pubHex = props.getProperty("public");

        if (privHex == null || pubHex == null) {
            throw new IllegalStateException("Identity key file is missing required fields");
        }

        // Check if this is the new nostr-java format (64-char hex strings)
        if (privHex.length() == 64 && pubHex.length() == 64) {
            // New format: nostr-java hex strings
            byte[] privBytes = HEX.parseHex(privHex);
            byte[] pubBytes = HEX.parseHex(pubHex);

            PrivateKey privateKey = new PrivateKey(privBytes);
            PublicKey publicKey = new PublicKey(pubBytes);

            return IdentityKey.fromNostrJava(privateKey, publicKey);
        }

        // Legacy format: Base64-encoded Java keys - migrate to nostr-java
        return migrateLegacyKey(privHex, pubHex);
    }

    /**
     * Migrates a legacy Java keypair to nostr-java format.
     *
     * <p>This is called automatically when a legacy key file is detected.
     * The keys are converted and re-stored in the new nostr-java format.
     */
    private IdentityKey migrateLegacyKey(String legacyPrivBase64, String legacyPubBase64) throws IOException {
        // Decode the legacy Base64 private key
        byte[] privDER = Base64.getDecoder().decode(legacyPrivBase64);

        // Extract the secp256k1 private key bytes (last 32 bytes of the encoded key)
        byte[] rawPrivKey = new byte[32];
        // This takes the last 32 bytes of the encoded key as the raw scalar; a blob shorter than
        // 32 bytes throws.
        System.arraycopy(privDER, privDER.length - 32, rawPrivKey, 0, 32);

        // Create nostr-java keys from raw bytes
        PrivateKey privateKey = new PrivateKey(rawPrivKey);
        Identity identity = Identity.create(privateKey);
        // The public key is rebuilt from the private key, and the stored legacy public value is
        // ignored.
        PublicKey publicKey = identity.getPublicKey();

        // Re-store in new format
        storeKeys(privateKey, publicKey);

        return IdentityKey.fromNostrJava(privateKey, publicKey);
    }

    private IdentityKey createAndStore() throws IOException {
        // Ensure storage directory exists
        Files.createDirectories(walletHome);

        // Generate new secp256k1 identity using nostr-java
        PrivateKey privateKey = PrivateKey.generateRandomPrivKey();
        Identity identity = Identity.create(privateKey);
        PublicKey publicKey = identity.getPublicKey();

        storeKeys(privateKey, publicKey);

        return IdentityKey.fromNostrJava(privateKey, publicKey);
    }

    private void storeKeys(PrivateKey privateKey, PublicKey publicKey) throws IOException {
        Properties props = new Properties();

        // Store keys as hex (nostr-java native format)
        String privHex = HEX.formatHex(privateKey.getRawData());
        String pubHex = HEX.formatHex(publicKey.getRawData());

        props.setProperty("private", privHex);
        props.setProperty("public", pubHex);

        // Write to file
        try (OutputStream out = Files.newOutputStream(identityFile)) {
            props.store(out, "wallet identity key (nostr-java format)");
        }

        // Restrict the file holding the raw secret key to its owner
        restrictToOwner(identityFile);
        LOGGER.warning("identity_key_stored_unencrypted path=" + identityFile +
                " effect=the_raw_nostr_secret_key_is_on_disk_in_cleartext" +
                " mitigation=file_restricted_to_owner_only");
    }

    /**
     * Restricts the key file to owner read/write (0600) on POSIX filesystems.
     * On non-POSIX systems (Windows) the platform default ACL applies.
     */
    private static void restrictToOwner(Path file) {
        try {
            // Owner read and write only, that is 0600.
            Files.setPosixFilePermissions(file, EnumSet.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE));
        } catch (UnsupportedOperationException | IOException e) {
            // Non-POSIX filesystem or failure: warn loudly, never silently leave
            // the secret wide-open without a trace.
            LOGGER.warning("identity_key_permissions_not_restricted path=" + file +
                    " reason=" + e.getMessage() +
                    " effect=key_file_readable_by_other_local_users");
        }
    }
}
