package xyz.lanlevio.wallet.core.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;

/**
 * Thread-local pools for reusable cryptographic digests.
 */
public final class DigestPool {
    /**
     * JCA algorithm name; newSha256 turns its absence into an IllegalStateException rather than a
     * checked exception.
     */
    private static final String SHA_256 = "SHA-256";
    /**
     * One deque per thread, so pooled digests are never shared across threads and need no locking.
     */
    private static final ThreadLocal<ArrayDeque<MessageDigest>> SHA256_POOL =
            ThreadLocal.withInitial(ArrayDeque::new);

    private DigestPool() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * Acquires a reusable {@link MessageDigest} configured for SHA-256.
     */
    public static MessageDigest acquireSha256() {
        ArrayDeque<MessageDigest> pool = SHA256_POOL.get();
        // Takes the most recently released digest; an empty pool yields null and a fresh instance
        // is created.
        MessageDigest digest = pool.pollFirst();
        if (digest == null) {
            digest = newSha256();
        }
        // Reset again so a digest released without going through releaseSha256 never leaks prior
        // state into the next hash.
        digest.reset();
        return digest;
    }

    /**
     * Returns a {@link MessageDigest} previously obtained from {@link #acquireSha256()}.
     *
     * @param digest digest instance to return to the pool
     */
    public static void releaseSha256(MessageDigest digest) {
        if (digest == null) {
            return;
        }
        // Reset before pooling so no partial input stays in the pooled instance.
        digest.reset();
        // Returns to the calling thread's pool; releasing on another thread moves the instance
        // into that thread's pool.
        SHA256_POOL.get().offerFirst(digest);
    }

    /**
     * Computes the SHA-256 hash of the provided input using a pooled {@link MessageDigest}.
     *
     * @param input bytes to hash
     * @return digest result
     */
    public static byte[] sha256(byte[] input) {
        MessageDigest digest = acquireSha256();
        try {
            return digest.digest(input);
        } finally {
            releaseSha256(digest);
        }
    }

    /**
     * Computes the SHA-256 hash for the concatenation of the provided inputs using a pooled digest.
     *
     * @param parts input slices to hash sequentially
     * @return digest result
     */
    public static byte[] sha256(byte[]... parts) {
        MessageDigest digest = acquireSha256();
        try {
            // Parts are hashed in order, so the result equals the hash of their concatenation.
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } finally {
            releaseSha256(digest);
        }
    }

    private static MessageDigest newSha256() {
        try {
            return MessageDigest.getInstance(SHA_256);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 digest not available", e);
        }
    }
}
