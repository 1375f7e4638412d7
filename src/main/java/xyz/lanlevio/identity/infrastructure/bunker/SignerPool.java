package xyz.lanlevio.identity.infrastructure.bunker;

import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.nsecbunker.client.signer.NsecBunkerSigner;

/**
 * Pool of connected {@link NsecBunkerSigner}s, one per {@link BunkerIdentity}.
 * <p>
 * {@link #acquire} returns the identity's signer, connecting a new one on first use; every
 * acquire is matched by one {@link #release}. Signers that have not been used for the idle
 * timeout are closed on the next acquire. When the pool is full, the least recently used signer
 * that is not in use is closed to make room; if every signer is in use, acquire fails.
 * </p>
 */
public class SignerPool implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignerPool.class);

    private final String clientPrivateKey;
    private final int maxSize;
    private final Duration idleTimeout;
    private final Duration connectTimeout;
    private final Duration requestTimeout;

    /**
     * A plain HashMap is used; every access happens under the pool's monitor, including the
     * removal in acquire's callback.
     */
    private final Map<BunkerIdentity, Entry> entries = new HashMap<>();
    private long hits;
    private long misses;
    private long evictions;

    private SignerPool(Builder builder) {
        this.clientPrivateKey = Objects.requireNonNull(builder.clientPrivateKey, "Client private key cannot be null");
        this.maxSize = builder.maxSize;
        this.idleTimeout = Objects.requireNonNull(builder.idleTimeout, "Idle timeout cannot be null");
        this.connectTimeout = Objects.requireNonNull(builder.connectTimeout, "Connect timeout cannot be null");
        this.requestTimeout = Objects.requireNonNull(builder.requestTimeout, "Request timeout cannot be null");
        // Runs after the null checks, so a missing key is reported before a bad size.
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize must be positive");
        }
    }

    /**
     * Returns the identity's signer, creating and connecting it when none is pooled.
     *
     * @param identity the bunker identity
     * @return a future with the connected signer
     */
    public synchronized CompletableFuture<NsecBunkerSigner> acquire(BunkerIdentity identity) {
        Objects.requireNonNull(identity, "Identity cannot be null");
        // Idle eviction runs first, so an expired signer for this same identity is replaced by a
        // new one and counted as a miss.
        evictIdle();

        Entry entry = entries.get(identity);
        if (entry != null) {
            hits++;
        } else {
            misses++;
            // Capacity is checked only when a new signer is needed, so reusing a pooled signer
            // never fails.
            if (entries.size() >= maxSize && !evictLeastRecentlyUsed()) {
                return CompletableFuture.failedFuture(
                    new IllegalStateException("Signer pool exhausted: all " + maxSize + " signers in use"));
            }
            entry = newEntry(identity);
            entries.put(identity, entry);
            LOGGER.debug("signer_pool_created identity={} pool_size={}", identity.getKeyName(), entries.size());
        }
        // inUse counts outstanding acquires, even while the signer is still connecting. Neither
        // eviction path touches an entry above zero.
        entry.inUse++;
        entry.lastUsed = System.nanoTime();

        Entry acquired = entry;
        // Acquires for the same identity share one connect future, so a second acquire during
        // connect waits on the same attempt.
        return entry.ready.whenComplete((signer, error) -> {
            if (error != null) {
                // A signer that failed to connect is dropped so the next acquire tries again.
                synchronized (this) {
                    // Removes the entry only if the map still holds this one, so a newer entry is
                    // kept. This runs before the returned future fails, so the caller's later
                    // release finds no entry for it.
                    entries.remove(identity, acquired);
                }
                acquired.signer.close();
            }
        });
    }

    /**
     * Marks one use of the identity's signer as finished. Unknown identities are ignored.
     */
    public synchronized void release(BunkerIdentity identity) {
        Entry entry = entries.get(identity);
        // A release with no matching acquire, or for a removed entry, does nothing; inUse never
        // drops below zero.
        if (entry != null && entry.inUse > 0) {
            entry.inUse--;
            // The idle period is counted from the last release, not the last acquire.
            entry.lastUsed = System.nanoTime();
        }
    }

    /**
     * Closes and removes the identity's signer.
     */
    public synchronized void remove(BunkerIdentity identity) {
        // Closed even if the signer is still in use.
        Entry entry = entries.remove(identity);
        if (entry != null) {
            entry.signer.close();
        }
    }

    public synchronized int size() {
        return entries.size();
    }

    public synchronized boolean contains(BunkerIdentity identity) {
        return entries.containsKey(identity);
    }

    public synchronized PoolStats getStats() {
        int inUse = (int) entries.values().stream().filter(e -> e.inUse > 0).count();
        return new PoolStats(entries.size(), maxSize, inUse, hits, misses, evictions);
    }

    @Override
    public synchronized void close() {
        // Closes in-use and still-connecting signers too, without waiting for them.
        entries.values().forEach(e -> e.signer.close());
        entries.clear();
    }

    private Entry newEntry(BunkerIdentity identity) {
        NsecBunkerSigner signer = NsecBunkerSigner.builder()
            .remoteSignerPubkey(identity.getPublicKey().toHex())
            .relays(identity.getRelays())
            .clientPrivateKey(clientPrivateKey)
            .connectTimeout(connectTimeout)
            .requestTimeout(requestTimeout)
            .build();
        // connect() is called while the pool lock is held, from acquire.
        CompletableFuture<NsecBunkerSigner> ready = signer.connect().thenApply(v -> signer);
        return new Entry(signer, ready);
    }

    private void evictIdle() {
        long now = System.nanoTime();
        Iterator<Entry> it = entries.values().iterator();
        while (it.hasNext()) {
            Entry entry = it.next();
            // Compares the difference of nanoTime values rather than the raw values. With the
            // 5-minute default the threshold is 300,000,000,000 ns.
            if (entry.inUse == 0 && now - entry.lastUsed >= idleTimeout.toNanos()) {
                it.remove();
                entry.signer.close();
                evictions++;
            }
        }
    }

    private boolean evictLeastRecentlyUsed() {
        BunkerIdentity oldest = null;
        long oldestUse = Long.MAX_VALUE;
        for (Map.Entry<BunkerIdentity, Entry> e : entries.entrySet()) {
            // Only entries not in use qualify; if there are none, the caller fails the acquire as
            // exhausted.
            if (e.getValue().inUse == 0 && e.getValue().lastUsed < oldestUse) {
                oldest = e.getKey();
                oldestUse = e.getValue().lastUsed;
            }
        }
        if (oldest == null) {
            return false;
        }
        entries.remove(oldest).signer.close();
        evictions++;
        return true;
    }

    private static final class Entry {
        private final NsecBunkerSigner signer;
        private final CompletableFuture<NsecBunkerSigner> ready;
        private int inUse;
        private long lastUsed;

        private Entry(NsecBunkerSigner signer, CompletableFuture<NsecBunkerSigner> ready) {
            this.signer = signer;
            this.ready = ready;
        }
    }

    /**
     * Pool statistics.
     *
     * @param size      signers in the pool
     * @param maxSize   pool capacity
     * @param inUse     signers currently acquired
     * @param hits      acquires served by a pooled signer
     * @param misses    acquires that created a signer
     * @param evictions signers closed for idleness or to make room
     */
    public record PoolStats(int size, int maxSize, int inUse, long hits, long misses, long evictions) {
    }

    /**
     * Builder for {@link SignerPool}.
     */
    public static class Builder {
        /**
         * No default; build() throws NullPointerException if it is never set.
         */
        private String clientPrivateKey;
        /**
         * Defaults match the adapter's: 10 signers, 5-minute idle, 30 s connect, 60 s request.
         */
        private int maxSize = 10;
        private Duration idleTimeout = Duration.ofMinutes(5);
        private Duration connectTimeout = Duration.ofSeconds(30);
        private Duration requestTimeout = Duration.ofSeconds(60);

        public Builder clientPrivateKey(String clientPrivateKey) {
            this.clientPrivateKey = clientPrivateKey;
            return this;
        }

        public Builder maxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        public Builder idleTimeout(Duration idleTimeout) {
            this.idleTimeout = idleTimeout;
            return this;
        }

        public Builder connectTimeout(Duration connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder requestTimeout(Duration requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        public SignerPool build() {
            return new SignerPool(this);
        }
    }
}
