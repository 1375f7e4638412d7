/*
 * Stores Nostr events in a nostrdb database and reads them back, serving both the event-store and
 * the search ports. Almost every public operation first checks the shared closed flag. Writes hand
 * JSON from the converter straight to processEvent or processEvents, while reads and deletes each
 * open their own transaction. Any Exception or LinkageError is wrapped in EventStoreException.
 * Notes come back as events through the same converter, and an optional metrics collector set
 * after construction receives elapsed milliseconds for successful calls, except prune, which
 * records no metrics.
 */
package xyz.lanlevio.wallet.storage.nostrdb;

import io.micrometer.core.instrument.MeterRegistry;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import nostr.event.impl.GenericEvent;

import xyz.lanlevio.nostrdb.Filter;
import xyz.lanlevio.nostrdb.Ndb;
import xyz.lanlevio.nostrdb.Note;
import xyz.lanlevio.nostrdb.Transaction;
import xyz.lanlevio.wallet.core.nostr.ports.NostrEventFilter;
import xyz.lanlevio.wallet.core.nostr.ports.NostrEventStore;
import xyz.lanlevio.wallet.core.nostr.ports.NostrSearchService;

/**
 * NostrEventStore and NostrSearchService implementation backed by nostrdb.
 *
 * <p>Events are stored in the nostrdb database at the configured path.
 * Once {@link #close()} has been called, every further operation fails.
 *
 * @see NostrEventStore
 * @see NostrSearchService
 */
@Slf4j
public class NostrdbEventStore implements NostrEventStore, NostrSearchService {

    /**
     * Assigned once in the constructor and closed only by close; after that, the closed flag keeps
     * every checked operation from touching it.
     */
    private final Ndb ndb;
    /**
     * Kept only for log messages and getStorageInfo, which resolves it to an absolute path.
     */
    private final Path dbPath;
    /**
     * Flips from false to true exactly once, in close; ensureOpen reads it at the start of nearly
     * every operation.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final NostrEventJsonConverter jsonConverter;

    /**
     * Creates a new NostrdbEventStore at the specified path.
     *
     * @param dbPath Path to the database directory
     * @throws EventStoreException if the database cannot be opened
     */
    public NostrdbEventStore(Path dbPath) {
        // Uses the library's own open method; the package-private constructor accepts any other
        // opener with the same shape.
        this(dbPath, Ndb::open);
    }

    NostrdbEventStore(Path dbPath, NdbOpener ndbOpener) {
        this.dbPath = dbPath;
        // Built before the database is opened, so it exists even on the path that throws.
        this.jsonConverter = new NostrEventJsonConverter();

        try {
            this.ndb = ndbOpener.open(dbPath);
            log.info("Opened nostrdb at {}", dbPath);
        } catch (Exception | LinkageError e) {
            log.error("nostrdb_open_failed path={}", dbPath, e);
            throw new EventStoreException("Failed to open event store", e);
        }
    }

    /** Opens the nostrdb instance for a database path. */
    @FunctionalInterface
    interface NdbOpener {
        Ndb open(Path path);
    }

    @Override
    public void store(GenericEvent event) {
        // A closed store throws here, before any JSON is built.
        ensureOpen();

        // Timing starts after the open check, and the elapsed time is recorded only if
        // processEvent returns without throwing.
        long start = System.currentTimeMillis();
        try {
            String json = jsonConverter.toJson(event);
            ndb.processEvent(json);
            log.debug("Stored event id={} kind={}", event.getId(), event.getKind());
            if (metrics != null) {
                metrics.recordStoreSingle(System.currentTimeMillis() - start);
            }
        } catch (Exception | LinkageError e) {
            // The message carries the event id, so a converter failure and a database failure for
            // the same event look alike to callers.
            throw new EventStoreException("Failed to store event: " + event.getId(), e);
        }
    }

    @Override
    public void storeBatch(Collection<GenericEvent> events) {
        ensureOpen();
        // The open check comes first, so even an empty batch fails on a closed store; a null or
        // empty batch then returns without calling nostrdb or metrics.
        if (events == null || events.isEmpty()) {
            return;
        }

        long start = System.currentTimeMillis();
        try {
            // Build LDJSON for batch processing
            String ldjson = events.stream()
                    .map(jsonConverter::toJson)
                    .collect(Collectors.joining("\n"));

            // The lines are joined with single newlines and no trailing newline, so two events
            // give "{...}\n{...}". If any event fails to convert, nothing in the batch is
            // submitted.
            ndb.processEvents(ldjson);
            log.debug("Stored batch of {} events", events.size());
            if (metrics != null) {
                metrics.recordStoreBatch(events.size(), System.currentTimeMillis() - start);
            }
        } catch (Exception | LinkageError e) {
            throw new EventStoreException("Failed to store event batch", e);
        }
    }

    public Optional<GenericEvent> findById(String eventId) {
        ensureOpen();

        long start = System.currentTimeMillis();
        // The transaction is closed by try-with-resources before the result is returned, so the
        // note is turned into an event while it is still open.
        try (Transaction txn = ndb.beginTransaction()) {
            Optional<GenericEvent> result = ndb.getNoteById(txn, eventId)
                    .map(this::noteToEvent);
            if (metrics != null) {
                metrics.recordFindById(System.currentTimeMillis() - start);
            }
            return result;
        } catch (Exception | LinkageError e) {
            throw new EventStoreException("Failed to find event by ID: " + eventId, e);
        }
    }

    /**
     * Same lookup as the String overload but keyed by raw id bytes; the error message leaves the
     * id out.
     */
    public Optional<GenericEvent> findById(byte[] eventId) {
        ensureOpen();

        long start = System.currentTimeMillis();
        try (Transaction txn = ndb.beginTransaction()) {
            Optional<GenericEvent> result = ndb.getNoteById(txn, eventId)
                    .map(this::noteToEvent);
            if (metrics != null) {
                metrics.recordFindById(System.currentTimeMillis() - start);
            }
            return result;
        } catch (Exception | LinkageError e) {
            throw new EventStoreException("Failed to find event by ID", e);
        }
    }

    @Override
    public List<GenericEvent> query(NostrEventFilter filter) {
        // Falls back to 1000 when the filter carries no limit of its own.
        return query(filter, filter.limit().orElse(1000));
    }

    @Override
    public List<GenericEvent> query(NostrEventFilter filter, int limit) {
        ensureOpen();

        // ID filters are resolved one by one through getNoteById
        if (filter.ids().isPresent()) {
            long start = System.currentTimeMillis();
            // Only the ids are used on this path; kinds, authors, time bounds, tags and search in
            // the filter are not applied. This call runs outside the surrounding try, so its own
            // EventStoreException is not wrapped again.
            List<GenericEvent> result = queryByIds(filter.ids().get(), limit);
            if (metrics != null) {
                metrics.recordQuery(result.size(), System.currentTimeMillis() - start);
            }
            return result;
        }

        long start = System.currentTimeMillis();
        try (Transaction txn = ndb.beginTransaction();
             Filter ndbFilter = buildNdbFilter(filter, limit)) {
            // The limit is passed both into the nostrdb filter and to queryNotes.
            List<Note> notes = ndb.queryNotes(txn, ndbFilter, limit);
            log.debug("Query returned {} notes", notes.size());
            List<GenericEvent> result = notes.stream()
                    .map(this::noteToEvent)
                    .toList();
            if (metrics != null) {
                metrics.recordQuery(result.size(), System.currentTimeMillis() - start);
            }
            return result;
        } catch (Exception | LinkageError e) {
            throw new EventStoreException("Failed to query events", e);
        }
    }

    private List<GenericEvent> queryByIds(String[] ids, int limit) {
        try (Transaction txn = ndb.beginTransaction()) {
            // The limit is applied to the ids before lookup, so missing ids shrink the result:
            // with five ids, a limit of 3 and the second id absent, only two events come back.
            return Arrays.stream(ids)
                    .limit(limit)
                    .map(id -> ndb.getNoteById(txn, id))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .map(this::noteToEvent)
                    .toList();
        } catch (Exception | LinkageError e) {
            throw new EventStoreException("Failed to query events by IDs", e);
        }
    }

    public Optional<Instant> getLatestEventTimestamp(int kind, String pubkey) {
        ensureOpen();

        long start = System.currentTimeMillis();
        try (Transaction txn = ndb.beginTransaction();
             Filter filter = Filter.builder()
                     .kinds(kind)
                     .authors(pubkey)
                     .limit(1)
                     .build()) {

            // The result is the created_at of the first note returned, read as epoch seconds; no
            // match gives an empty Optional, and metrics record whether one was found.
            Optional<Instant> result = ndb.queryNotes(txn, filter, 1)
                    .stream()
                    .findFirst()
                    .map(note -> Instant.ofEpochSecond(note.createdAt()));
            if (metrics != null) {
                metrics.recordLatestEventTimestampLookup(result.isPresent(), System.currentTimeMillis() - start);
            }
            return result;
        } catch (Exception | LinkageError e) {
            throw new EventStoreException("Failed to get latest event timestamp", e);
        }
    }

    public int prune(Instant before) {
        ensureOpen();

        // Deletes every note created before the cutoff, except replaceable and addressable kinds
        // (0, 3, 10000-19999, 30000-39999), whose latest copy is current state, not history.
        try (Transaction txn = ndb.beginTransaction();
             Filter filter = Filter.builder()
                     .until(before.getEpochSecond())
                     .build()) {
            // Counts only notes that deleteNote reports as removed, and that count is returned.
            int removed = 0;
            for (Note note : ndb.query(txn, filter)) {
                // The explicit isBefore check keeps a note stamped at the cutoff second whatever
                // the filter's until bound admits. With a cutoff of 100.5 seconds, getEpochSecond
                // gives 100, and a note at 100 is still before the cutoff and deleted.
                // Short-circuiting means deleteNote is called only for notes that pass both
                // checks.
                if (Instant.ofEpochSecond(note.createdAt()).isBefore(before)
                        && !isReplaceableKind(note.kind())
                        && ndb.deleteNote(txn, note.id())) {
                    removed++;
                }
            }
            log.info("Pruned {} events created before {}", removed, before);
            return removed;
        } catch (Exception | LinkageError e) {
            throw new EventStoreException("Failed to prune events before: " + before, e);
        }
    }

    private static boolean isReplaceableKind(int kind) {
        // The ranges are half-open: 19999 and 39999 count as replaceable, while 20000 and 40000 do
        // not.
        return kind == 0 || kind == 3 || (kind >= 10000 && kind < 20000) || (kind >= 30000 && kind < 40000);
    }

    public long countByKind(int kind) {
        ensureOpen();

        long start = System.currentTimeMillis();
        try (Transaction txn = ndb.beginTransaction();
             Filter filter = Filter.builder()
                     .kinds(kind)
                     .limit(100_000_000) // Large limit to count all
                     .build()) {

            // The count is the size of the list query returns, so every matching note is loaded in
            // order to be counted.
            long result = ndb.query(txn, filter).size();
            if (metrics != null) {
                metrics.recordCountByKind(result, System.currentTimeMillis() - start);
            }
            return result;
        } catch (Exception | LinkageError e) {
            throw new EventStoreException("Failed to count events by kind: " + kind, e);
        }
    }

    public String getStorageInfo() {
        // Does not check the closed flag, so it still answers after close.
        return "nostrdb:" + dbPath.toAbsolutePath();
    }

    public List<GenericEvent> searchContent(String query, int limit) {
        ensureOpen();

        long start = System.currentTimeMillis();
        try (Transaction txn = ndb.beginTransaction();
             Filter filter = Filter.builder()
                     .search(query)
                     .limit(limit)
                     .build()) {

            // The search text is used as given; the filter carries no kind restriction here.
            List<GenericEvent> result = ndb.queryNotes(txn, filter, limit)
                    .stream()
                    .map(this::noteToEvent)
                    .toList();
            if (metrics != null) {
                metrics.recordSearch(result.size(), System.currentTimeMillis() - start);
            }
            return result;
        } catch (Exception | LinkageError e) {
            throw new EventStoreException("Failed to search content: " + query, e);
        }
    }

    /**
     * The kind and the search text are combined in one filter, so only notes that match both are
     * returned, up to the limit.
     */
    public List<GenericEvent> searchContent(String query, int kind, int limit) {
        ensureOpen();

        long start = System.currentTimeMillis();
        try (Transaction txn = ndb.beginTransaction();
             Filter filter = Filter.builder()
                     .kinds(kind)
                     .search(query)
                     .limit(limit)
                     .build()) {

            List<GenericEvent> result = ndb.queryNotes(txn, filter, limit)
                    .stream()
                    .map(this::noteToEvent)
                    .toList();
            if (metrics != null) {
                metrics.recordSearchByKind(result.size(), System.currentTimeMillis() - start);
            }
            return result;
        } catch (Exception | LinkageError e) {
            throw new EventStoreException("Failed to search content with kind: " + query, e);
        }
    }

    /**
     * Delegates entirely, so the open check and metrics come from the kind-filtered search,
     * recorded as a search by kind.
     */
    public List<GenericEvent> searchProfiles(String query, int limit) {
        // Search profile metadata (kind 0)
        return searchContent(query, 0, limit);
    }

    /**
     * The query argument becomes the only search term, and any search text inside the filter is
     * ignored.
     */
    public List<GenericEvent> search(String query, NostrEventFilter filter, int limit) {
        ensureOpen();

        long start = System.currentTimeMillis();
        try (Transaction txn = ndb.beginTransaction();
             Filter ndbFilter = buildNdbFilterWithSearch(filter, query, limit)) {

            List<GenericEvent> result = ndb.queryNotes(txn, ndbFilter, limit)
                    .stream()
                    .map(this::noteToEvent)
                    .toList();
            if (metrics != null) {
                metrics.recordSearchWithFilter(result.size(), System.currentTimeMillis() - start);
            }
            return result;
        } catch (Exception | LinkageError e) {
            throw new EventStoreException("Failed to search with filter: " + query, e);
        }
    }

    public void close() {
        // compareAndSet makes close idempotent: only the first call closes nostrdb, and later
        // calls do nothing.
        if (closed.compareAndSet(false, true)) {
            try {
                ndb.close();
                log.info("Closed nostrdb at {}", dbPath);
            } catch (Exception | LinkageError e) {
                // A failure while closing is logged and swallowed, and the store stays marked
                // closed.
                log.warn("Error closing nostrdb: {}", e.getMessage());
            }
        }
    }

    // Metrics integration

    private volatile NostrdbMetrics metrics;

    /**
     * Sets the metrics instance for this store.
     *
     * @param metrics the metrics collector, or null to disable metrics
     */
    public void setMetrics(NostrdbMetrics metrics) {
        // The field is volatile, so operations on other threads see the new collector or null;
        // each operation reads it once per null check.
        this.metrics = metrics;
    }

    /**
     * Creates and registers metrics with the given registry.
     *
     * @param registry the meter registry to use
     * @return the created metrics instance
     */
    public NostrdbMetrics registerMetrics(MeterRegistry registry) {
        // Goes through rawNdb, so registering metrics on a closed store throws before any
        // collector is created or installed.
        NostrdbMetrics m = new NostrdbMetrics(registry, rawNdb());
        setMetrics(m);
        return m;
    }

    // Internal helpers

    Ndb rawNdb() {
        // Package-private access to the database handle, guarded by the same open check as the
        // public operations.
        ensureOpen();
        return ndb;
    }

    /**
     * This check is not atomic with the work that follows, so a concurrent close can still race
     * with an operation already past it.
     */
    private void ensureOpen() {
        if (closed.get()) {
            throw new EventStoreException("NostrdbEventStore is closed");
        }
    }

    private Filter buildNdbFilter(NostrEventFilter filter, int limit) {
        Filter.Builder builder = Filter.builder();

        filter.kinds().ifPresent(builder::kinds);
        filter.authors().ifPresent(builder::authors);
        filter.since().ifPresent(s -> builder.since(s.getEpochSecond()));
        filter.until().ifPresent(u -> builder.until(u.getEpochSecond()));
        filter.search().ifPresent(builder::search);

        // Tags named p, e and d go to dedicated builder methods, and any other name goes to the
        // generic tag method with its values.
        filter.tags().ifPresent(tags -> tags.forEach((name, values) -> {
            switch (name) {
                case "p" -> builder.pTag(values);
                case "e" -> builder.eTag(values);
                case "d" -> builder.dTag(values);
                default -> builder.tag(name, values);
            }
        }));

        // The limit is set last, after all optional criteria, and the built Filter is closed by
        // the caller's try-with-resources.
        return builder.limit(limit).build();
    }

    private Filter buildNdbFilterWithSearch(NostrEventFilter filter, String search, int limit) {
        Filter.Builder builder = Filter.builder();

        filter.kinds().ifPresent(builder::kinds);
        filter.authors().ifPresent(builder::authors);
        filter.since().ifPresent(s -> builder.since(s.getEpochSecond()));
        filter.until().ifPresent(u -> builder.until(u.getEpochSecond()));
        // Set unconditionally from the argument, unlike buildNdbFilter, which copies search only
        // when the filter has it.
        builder.search(search);

        filter.tags().ifPresent(tags -> tags.forEach((name, values) -> {
            switch (name) {
                case "p" -> builder.pTag(values);
                case "e" -> builder.eTag(values);
                case "d" -> builder.dTag(values);
                default -> builder.tag(name, values);
            }
        }));

        return builder.limit(limit).build();
    }

    private GenericEvent noteToEvent(Note note) {
        // The single conversion point from stored notes to events for every read path.
        return jsonConverter.fromNote(note);
    }
}
