// Stand-in for the nostrdb binding type Ndb: the native nostrdb (LMDB) event store, here an in-memory note store with
// id/kind/author indexes, filtered queries, read transactions and polled subscriptions. Nothing is written to disk.
package xyz.lanlevio.nostrdb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-memory note store. Each stored note gets an increasing note key. Notes are indexed by id,
 * kind and author; a note whose id is already stored is ignored, as nostrdb does. Signatures are
 * not checked (like nostrdb opened with note verification skipped). Queries return notes newest
 * first (by created_at, then by key). The data lives only as long as this object.
 */
public final class Ndb implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final TreeMap<Long, Note> notes = new TreeMap<>();
    private final Map<String, Long> idIndex = new HashMap<>();
    private final Map<Integer, NavigableSet<Long>> kindIndex = new HashMap<>();
    private final Map<String, NavigableSet<Long>> authorIndex = new HashMap<>();
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private long nextKey = 1;
    private long dataBytes;
    private volatile boolean open = true;

    private Ndb() {
    }

    /** Opens an empty store; the path names the database, but nothing is written there. */
    public static Ndb open(Path path) {
        return new Ndb();
    }

    /**
     * Stores one event given as a NIP-01 JSON object.
     *
     * @throws IllegalArgumentException when the JSON is not an event
     */
    public void processEvent(String json) {
        ensureOpen();
        Note note = parse(json);
        List<Subscription> targets;
        long key;
        synchronized (this) {
            if (idIndex.containsKey(note.id())) {
                return;
            }
            key = nextKey++;
            notes.put(key, note);
            idIndex.put(note.id(), key);
            kindIndex.computeIfAbsent(note.kind(), k -> new TreeSet<>()).add(key);
            authorIndex.computeIfAbsent(note.pubkey(), k -> new TreeSet<>()).add(key);
            dataBytes += json.getBytes(StandardCharsets.UTF_8).length;
            targets = List.copyOf(subscriptions);
        }
        for (Subscription subscription : targets) {
            subscription.offer(key, note);
        }
    }

    /** Stores line-delimited JSON events, one per non-blank line. */
    public void processEvents(String ldjson) {
        for (String line : ldjson.split("\n")) {
            if (!line.isBlank()) {
                processEvent(line);
            }
        }
    }

    public Transaction beginTransaction() {
        ensureOpen();
        synchronized (this) {
            return new Transaction(nextKey - 1);
        }
    }

    /** Looks up a note by its hex id (case ignored). */
    public Optional<Note> getNoteById(Transaction txn, String id) {
        ensureOpen();
        long visible = txn.highestVisibleKey();
        synchronized (this) {
            Long key = idIndex.get(id.toLowerCase(Locale.ROOT));
            return key != null && key <= visible ? Optional.ofNullable(notes.get(key)) : Optional.empty();
        }
    }

    /** Looks up a note by its 32-byte id. */
    public Optional<Note> getNoteById(Transaction txn, byte[] id) {
        return getNoteById(txn, HexFormat.of().formatHex(id));
    }

    public Optional<Note> getNoteByKey(Transaction txn, long key) {
        ensureOpen();
        long visible = txn.highestVisibleKey();
        synchronized (this) {
            return key <= visible ? Optional.ofNullable(notes.get(key)) : Optional.empty();
        }
    }

    /**
     * Notes matching the filter, newest first, at most {@code limit} and at most the filter's own
     * limit.
     */
    public List<Note> queryNotes(Transaction txn, Filter filter, int limit) {
        ensureOpen();
        filter.ensureOpen();
        long visible = txn.highestVisibleKey();
        int max = Math.min(Math.max(limit, 0), filter.limitOrMax());
        List<Note> matches = new ArrayList<>();
        synchronized (this) {
            for (long key : candidateKeys(filter, visible)) {
                Note note = notes.get(key);
                if (note != null && filter.matches(note)) {
                    matches.add(note);
                }
            }
        }
        // Candidate keys come newest-stored first; the stable sort then orders by created_at.
        matches.sort(Comparator.comparingLong(Note::createdAt).reversed());
        return matches.size() > max ? new ArrayList<>(matches.subList(0, max)) : matches;
    }

    /** Notes matching the filter, up to the filter's limit. */
    public List<Note> query(Transaction txn, Filter filter) {
        return queryNotes(txn, filter, filter.limitOrMax());
    }

    /**
     * Removes a note by its hex id.
     *
     * @return {@code true} when the note was stored and is now removed
     */
    public boolean deleteNote(Transaction txn, String id) {
        ensureOpen();
        txn.highestVisibleKey();
        synchronized (this) {
            Long key = idIndex.remove(id.toLowerCase(Locale.ROOT));
            if (key == null) {
                return false;
            }
            Note note = notes.remove(key);
            removeFromIndex(kindIndex, note.kind(), key);
            removeFromIndex(authorIndex, note.pubkey(), key);
            return true;
        }
    }

    /** Starts a live subscription: matching notes stored from now on are queued for polling. */
    public Subscription subscribe(Filter filter) {
        ensureOpen();
        filter.ensureOpen();
        Subscription subscription = new Subscription(this, filter);
        subscriptions.add(subscription);
        return subscription;
    }

    public int getSubscriptionCount() {
        return subscriptions.size();
    }

    public boolean isOpen() {
        return open;
    }

    /** Bytes of event JSON held in memory (the stand-in for the LMDB data file size). */
    public synchronized long getDbFileSize() {
        ensureOpen();
        return dataBytes;
    }

    /**
     * Counts: {@code noteCount} is the number of notes; {@code totalEventCount} counts entries in
     * every table, the id, kind and author indexes included.
     */
    public synchronized Stats getStats() {
        ensureOpen();
        long indexEntries = idIndex.size();
        for (Set<Long> keys : kindIndex.values()) {
            indexEntries += keys.size();
        }
        for (Set<Long> keys : authorIndex.values()) {
            indexEntries += keys.size();
        }
        return new Stats(notes.size(), notes.size() + indexEntries);
    }

    /** Store counters, see {@link #getStats()}. */
    public record Stats(long noteCount, long totalEventCount) {
    }

    @Override
    public void close() {
        open = false;
        for (Subscription subscription : subscriptions) {
            subscription.close();
        }
    }

    void removeSubscription(Subscription subscription) {
        subscriptions.remove(subscription);
    }

    private Iterable<Long> candidateKeys(Filter filter, long visible) {
        // The narrowest index among the filter's kinds and authors supplies the candidates.
        NavigableSet<Long> candidates = null;
        if (filter.kinds() != null) {
            candidates = union(kindIndex, filter.kinds());
        }
        if (filter.authors() != null) {
            NavigableSet<Long> byAuthor = union(authorIndex, filter.authors());
            if (candidates == null || byAuthor.size() < candidates.size()) {
                candidates = byAuthor;
            }
        }
        if (candidates == null) {
            candidates = notes.navigableKeySet();
        }
        return candidates.headSet(visible, true).descendingSet();
    }

    private static <K> NavigableSet<Long> union(Map<K, NavigableSet<Long>> index, Set<K> keys) {
        NavigableSet<Long> result = new TreeSet<>();
        for (K key : keys) {
            NavigableSet<Long> found = index.get(key);
            if (found != null) {
                result.addAll(found);
            }
        }
        return result;
    }

    private static <K> void removeFromIndex(Map<K, NavigableSet<Long>> index, K indexKey, long key) {
        NavigableSet<Long> keys = index.get(indexKey);
        if (keys != null) {
            keys.remove(key);
            if (keys.isEmpty()) {
                index.remove(indexKey);
            }
        }
    }

    private void ensureOpen() {
        if (!open) {
            throw new IllegalStateException("Ndb is closed");
        }
    }

    private static Note parse(String json) {
        JsonNode root;
        try {
            root = JSON.readTree(json);
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a JSON event: " + e.getMessage(), e);
        }
        if (root == null || !root.isObject() || !root.path("id").isTextual() || !root.path("pubkey").isTextual()
                || !root.path("created_at").canConvertToLong() || !root.path("kind").canConvertToInt()) {
            throw new IllegalArgumentException("Not a Nostr event: " + json);
        }
        List<List<String>> tags = new ArrayList<>();
        for (JsonNode tag : root.path("tags")) {
            List<String> values = new ArrayList<>();
            for (JsonNode value : tag) {
                values.add(value.asText());
            }
            tags.add(List.copyOf(values));
        }
        return new Note(
                root.get("id").asText().toLowerCase(Locale.ROOT),
                root.get("pubkey").asText().toLowerCase(Locale.ROOT),
                root.get("created_at").asLong(),
                root.get("kind").asInt(),
                List.copyOf(tags),
                root.path("content").asText(""),
                root.path("sig").asText(""));
    }
}
