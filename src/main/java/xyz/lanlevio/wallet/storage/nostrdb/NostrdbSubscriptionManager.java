package xyz.lanlevio.wallet.storage.nostrdb;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import nostr.event.impl.GenericEvent;

import xyz.lanlevio.nostrdb.Filter;
import xyz.lanlevio.nostrdb.Ndb;
import xyz.lanlevio.nostrdb.Note;
import xyz.lanlevio.nostrdb.Subscription;
import xyz.lanlevio.nostrdb.Transaction;
import xyz.lanlevio.wallet.core.nostr.ports.NostrEventFilter;
import xyz.lanlevio.wallet.core.nostr.ports.NostrEventStore;
import xyz.lanlevio.wallet.core.nostr.ports.NostrSubscriptionManager;
import xyz.lanlevio.wallet.core.nostr.ports.SubscriptionHandle;

/**
 * nostrdb-backed implementation of {@link NostrSubscriptionManager}.
 *
 * <p>Uses native nostrdb {@link Subscription} for real-time event streaming.
 * Polls subscriptions in a background thread and dispatches events to handlers.
 *
 * <p>Each polled note is converted to a {@link GenericEvent} via
 * {@link NostrEventJsonConverter#fromNote(Note)}. The event is persisted to the store
 * <em>before</em> its handler runs, so a handler that throws does not lose the stored row.
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * NostrdbSubscriptionManager manager = new NostrdbSubscriptionManager(ndb, eventStore);
 *
 * SubscriptionHandle handle = manager.subscribe(
 *     NostrEventFilter.forKinds(30078),
 *     event -> LOG.info("Received event: {}", event.getId())
 * );
 *
 * // Later...
 * manager.unsubscribe(handle);
 * manager.close();
 * }</pre>
 *
 * @see NostrSubscriptionManager
 * @see Subscription
 */
@Slf4j
public class NostrdbSubscriptionManager implements NostrSubscriptionManager {

    /**
     * The default is one poll per second per subscription, starting immediately when the
     * subscription is created.
     */
    private static final Duration DEFAULT_POLL_INTERVAL = Duration.ofSeconds(1);
    /**
     * This caps note keys per poll. Any backlog is drained over later polls at most this many at a
     * time.
     */
    private static final int DEFAULT_MAX_EVENTS_PER_POLL = 100;

    private final Ndb ndb;
    private final NostrEventStore eventStore;
    private final ScheduledExecutorService executor;
    /**
     * The map is concurrent because subscribe and unsubscribe run on caller threads while poll
     * tasks run on executor threads.
     */
    private final Map<SubscriptionHandle, ManagedSubscription> subscriptions;
    private final AtomicBoolean paused = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final Duration pollInterval;
    private final int maxEventsPerPoll;
    private final NostrEventJsonConverter jsonConverter;
    /**
     * The field is volatile so that poll threads see metrics set after construction. Each use
     * checks for null because setMetrics may never be called.
     */
    private volatile NostrdbMetrics metrics;

    /**
     * Creates a new NostrdbSubscriptionManager with default poll interval (1 second).
     *
     * @param ndb        the nostrdb instance for native subscriptions
     * @param eventStore the event store for persisting received events
     */
    public NostrdbSubscriptionManager(Ndb ndb, NostrEventStore eventStore) {
        // The delegate rejects a null ndb or eventStore with NullPointerException.
        this(ndb, eventStore, DEFAULT_POLL_INTERVAL, DEFAULT_MAX_EVENTS_PER_POLL);
    }

    /**
     * Creates a new NostrdbSubscriptionManager using an existing event store.
     * 
     * @param eventStore the nostrdb event store
     */
    public NostrdbSubscriptionManager(NostrdbEventStore eventStore) {
        this(eventStore, DEFAULT_POLL_INTERVAL, DEFAULT_MAX_EVENTS_PER_POLL);
    }

    /**
     * Creates a new NostrdbSubscriptionManager using an existing event store with custom settings.
     *
     * @param eventStore        the nostrdb event store
     * @param pollInterval      interval between subscription polls
     * @param maxEventsPerPoll  maximum events to retrieve per poll
     */
    public NostrdbSubscriptionManager(NostrdbEventStore eventStore,
                                       Duration pollInterval,
                                       int maxEventsPerPoll) {
        // eventStore must be non-null here, since it is dereferenced before the null checks in the
        // delegate run.
        this(eventStore.rawNdb(), eventStore, pollInterval, maxEventsPerPoll);
    }

    /**
     * Creates a new NostrdbSubscriptionManager with custom settings.
     *
     * @param ndb               the nostrdb instance for native subscriptions
     * @param eventStore        the event store for persisting received events
     * @param pollInterval      interval between subscription polls
     * @param maxEventsPerPoll  maximum events to retrieve per poll
     */
    public NostrdbSubscriptionManager(Ndb ndb, NostrEventStore eventStore,
                                       Duration pollInterval, int maxEventsPerPoll) {
        this.ndb = Objects.requireNonNull(ndb, "ndb must not be null");
        this.eventStore = Objects.requireNonNull(eventStore, "eventStore must not be null");
        this.pollInterval = Objects.requireNonNull(pollInterval, "pollInterval must not be null");
        // maxEventsPerPoll is passed to poll unchecked. A value of zero or less is left to the
        // native poll to handle.
        this.maxEventsPerPoll = maxEventsPerPoll;
        this.subscriptions = new ConcurrentHashMap<>();
        this.jsonConverter = new NostrEventJsonConverter();

        // Two daemon threads run the scheduled subscription polls
        this.executor = Executors.newScheduledThreadPool(2, r -> {
            // The name carries a millisecond timestamp rather than a counter, so threads made in
            // the same millisecond share a name.
            Thread t = new Thread(r, "nostrdb-subscription-" + System.currentTimeMillis());
            // Daemon threads keep the pool from holding the JVM open when close is never called.
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Sets the metrics collector for subscription observability.
     *
     * @param metrics the metrics collector
     */
    public void setMetrics(NostrdbMetrics metrics) {
        this.metrics = metrics;
    }

    @Override
    public SubscriptionHandle subscribe(NostrEventFilter filter,
                                        Consumer<GenericEvent> handler) {
        // This check is not atomic with the scheduling below. If close runs concurrently,
        // scheduleAtFixedRate throws RejectedExecutionException, which ends up wrapped as
        // SubscriptionException.
        ensureOpen();

        try {
            // Build nostrdb filter from NostrEventFilter
            Filter ndbFilter = buildNdbFilter(filter);

            // Subscribe using native nostrdb API
            Subscription subscription = ndb.subscribe(ndbFilter);

            SubscriptionHandle handle = new SubscriptionHandle(UUID.randomUUID().toString());

            // register the managed subscription, then schedule its polling
            ManagedSubscription managed = new ManagedSubscription(
                    subscription, handler, filter, ndbFilter);
            // The subscription is registered before scheduling so that the first poll, which runs
            // at delay 0, and a concurrent unsubscribe can both find it.
            subscriptions.put(handle, managed);
            ScheduledFuture<?> future = executor.scheduleAtFixedRate(
                    () -> {
                        synchronized (managed) {
                            if (!managed.cancelled) {
                                pollSubscription(handle, managed);
                            }
                        }
                    },
                    0,
                    pollInterval.toMillis(),
                    TimeUnit.MILLISECONDS
            );
            // The future is set after scheduling. An unsubscribe before this line cancels no
            // future, and the task keeps running until close shuts the executor down.
            managed.setFuture(future);

            log.info("Created subscription {} for filter: kinds={}", handle.id(),
                    filter.kinds().orElse(new int[0]));

            return handle;

        } catch (Exception e) {
            // Any failure, including filter building or native subscribe, is wrapped. A
            // subscription or filter created before the failure is not closed here.
            throw new SubscriptionException("Failed to create subscription", e);
        }
    }

    @Override
    public void unsubscribe(SubscriptionHandle handle) {
        // Removing first ensures only one caller cancels a given subscription, even under
        // concurrent unsubscribe calls.
        ManagedSubscription managed = subscriptions.remove(handle);
        if (managed != null) {
            managed.cancel();
            log.info("Unsubscribed {}", handle.id());
        }
    }

    @Override
    public Set<SubscriptionHandle> getActiveSubscriptions() {
        // This is a read-only live view of the concurrent key set. It reflects later subscribe and
        // unsubscribe calls and is not a snapshot.
        return Collections.unmodifiableSet(subscriptions.keySet());
    }

    @Override
    public void pauseAll() {
        // Pausing only makes polls return early. Native subscriptions keep queuing note keys,
        // which are delivered after resume.
        paused.set(true);
        log.info("Paused all subscriptions");
    }

    @Override
    public void resumeAll() {
        paused.set(false);
        log.info("Resumed all subscriptions");
    }

    @Override
    public boolean isPaused() {
        return paused.get();
    }

    @Override
    public void close() {
        // compareAndSet makes close idempotent, so only the first call shuts down and cancels.
        if (closed.compareAndSet(false, true)) {
            // Shut down the executor first to stop poll tasks, waiting a bounded time for
            // in-flight work, then cancel the subscriptions.
            executor.shutdown();
            try {
                // Native subscriptions are closed only after polls stop or the 5 s wait expires,
                // so a running poll does not use a closed subscription.
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }

            // Cancel all native subscriptions
            subscriptions.values().forEach(ManagedSubscription::cancel);

            subscriptions.clear();
            log.info("Closed subscription manager");
        }
    }

    /**
     * Polls a single subscription for new events.
     *
     * <p>Called by the scheduled executor at regular intervals.
     *
     * @param handle  the subscription handle (for logging and identification)
     * @param managed the managed subscription containing the native subscription
     */
    private void pollSubscription(SubscriptionHandle handle, ManagedSubscription managed) {
        // A paused or closed manager skips the poll entirely, and no poll metric is recorded for
        // the skipped cycle.
        if (paused.get() || closed.get()) {
            return;
        }

        long pollStartTime = System.currentTimeMillis();
        // The count is atomic only because it is changed inside a lambda. Each poll runs on one
        // thread.
        AtomicInteger deliveredCount = new AtomicInteger();

        try {
            // Poll native subscription for note keys
            List<Long> noteKeys = managed.subscription.poll(maxEventsPerPoll);

            if (noteKeys.isEmpty()) {
                // Record empty poll for metrics
                if (metrics != null) {
                    // An empty poll still records a cycle with 0 events, so the poll count
                    // reflects scheduling and not just traffic.
                    metrics.recordSubscriptionPoll(0, System.currentTimeMillis() - pollStartTime);
                }
                return;
            }

            // Get notes for each key and convert to GenericEvent
            try (Transaction txn = ndb.beginTransaction()) {
                for (Long key : noteKeys) {
                    // Keys that no longer resolve to a note are skipped silently and are not
                    // counted as delivered or as errors.
                    ndb.getNoteByKey(txn, key).ifPresent(note -> {
                        GenericEvent event;
                        try {
                            event = jsonConverter.fromNote(note);
                        } catch (Exception convertError) {
                            log.warn("Note conversion failed for subscription {}: {}", handle.id(),
                                    convertError.getMessage());
                            return;
                        }

                        // Store the event first so a failing handler can't lose it; any store
                        // failure (including an already stored event) is counted.
                        try {
                            // The event is stored before the handler runs, so a throwing handler
                            // cannot lose the stored event.
                            eventStore.store(event);
                        } catch (Exception storeError) {
                            log.debug("Event already stored or store failed: {}", storeError.getMessage());
                            if (metrics != null) {
                                metrics.recordSubscriptionStoreError();
                            }
                        }

                        // deliver to the subscriber
                        try {
                            // A handler exception is caught per event, so one bad event does not
                            // stop delivery of the rest of the batch.
                            managed.handler.accept(event);
                            deliveredCount.incrementAndGet();
                        } catch (Exception handlerError) {
                            log.warn("Handler error for subscription {}: {}", handle.id(),
                                    handlerError.getMessage());
                            if (metrics != null) {
                                metrics.recordSubscriptionHandlerError();
                            }
                        }
                    });
                }
            }

            // This logs the number of keys polled, which can exceed the number delivered when
            // notes are missing or handlers fail.
            log.debug("Subscription {} received {} events", handle.id(), noteKeys.size());

            // Record successful poll for metrics
            if (metrics != null) {
                // The recorded count is successful deliveries only. Handler failures and missing
                // notes are left out.
                metrics.recordSubscriptionPoll(deliveredCount.get(),
                        System.currentTimeMillis() - pollStartTime);
            }

        } catch (Exception e) {
            // The catch keeps the scheduled task alive. An exception escaping scheduleAtFixedRate
            // would suppress all later runs of this subscription.
            log.error("Error polling subscription {}: {}", handle.id(), e.getMessage(), e);
            if (metrics != null) {
                metrics.recordSubscriptionPollError();
            }
        }
    }

    private void ensureOpen() {
        if (closed.get()) {
            throw new SubscriptionException("Subscription manager is closed");
        }
    }

    /**
     * Converts a {@link NostrEventFilter} to a nostrdb {@link Filter}.
     *
     * @param filter the unified filter
     * @return the nostrdb filter (caller owns)
     */
    private Filter buildNdbFilter(NostrEventFilter filter) {
        Filter.Builder builder = Filter.builder();

        filter.kinds().ifPresent(builder::kinds);
        filter.authors().ifPresent(builder::authors);
        // Instants are reduced to whole epoch seconds, so any sub-second part is dropped.
        filter.since().ifPresent(s -> builder.since(s.getEpochSecond()));
        filter.until().ifPresent(u -> builder.until(u.getEpochSecond()));

        // add full-text search filter
        filter.search().ifPresent(builder::search);

        // apply tag filters
        filter.tags().ifPresent(tags -> {
            tags.forEach((name, values) -> {
                switch (name) {
                    // p, e and d have dedicated builder methods; any other tag name goes to the
                    // generic tag method.
                    case "p" -> builder.pTag(values);
                    case "e" -> builder.eTag(values);
                    case "d" -> builder.dTag(values);
                    default -> builder.tag(name, values);
                }
            });
        });

        // The built Filter is a native resource. It stays open for the life of the subscription
        // and is closed in ManagedSubscription.cancel.
        return builder.build();
    }

    /**
     * Internal wrapper for managed subscriptions.
     */
    private static class ManagedSubscription {
        final Subscription subscription;
        final Consumer<GenericEvent> handler;
        final NostrEventFilter filter;
        final Filter ndbFilter;
        /**
         * The field is volatile because the future is set on the subscribing thread and read in
         * cancel, which close or unsubscribe can run on another thread.
         */
        volatile ScheduledFuture<?> future;
        boolean cancelled;

        ManagedSubscription(Subscription subscription, Consumer<GenericEvent> handler,
                            NostrEventFilter filter, Filter ndbFilter) {
            this.subscription = subscription;
            this.handler = handler;
            this.filter = filter;
            this.ndbFilter = ndbFilter;
        }

        void setFuture(ScheduledFuture<?> future) {
            this.future = future;
        }

        synchronized void cancel() {
            cancelled = true;
            if (future != null) {
                // cancel(false) does not interrupt a poll that is already running; that poll holds
                // this lock, so the subscription below is closed only after it finishes.
                future.cancel(false);
            }
            try {
                // Cancellation order matters: the future is cancelled first, then the native
                // subscription is closed, then the filter it was built from.
                subscription.close();
            } catch (Exception e) {
                // ignore - subscription may already be closed
            }
            try {
                ndbFilter.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
