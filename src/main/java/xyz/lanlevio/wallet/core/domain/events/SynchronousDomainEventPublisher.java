package xyz.lanlevio.wallet.core.domain.events;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Synchronous implementation of {@link DomainEventPublisher}.
 * Events are delivered to subscribers in the order they were registered, on the thread
 * that published the event.
 */
public class SynchronousDomainEventPublisher implements DomainEventPublisher {

    /**
     * Copy-on-write lets publish iterate a snapshot while subscribers register concurrently.
     */
    private final CopyOnWriteArrayList<DomainEventSubscriber> subscribers = new CopyOnWriteArrayList<>();

    @Override
    public void publish(DomainEvent event) {
        // Null events are dropped quietly instead of reaching subscribers.
        if (event == null) {
            return;
        }
        // A subscriber that throws stops delivery to the rest and propagates to the publisher's
        // caller.
        for (DomainEventSubscriber subscriber : subscribers) {
            subscriber.onEvent(event);
        }
    }

    @Override
    public void registerSubscriber(DomainEventSubscriber subscriber) {
        if (subscriber == null) {
            return;
        }
        // Duplicate registrations are ignored, so each subscriber receives each event at most
        // once.
        subscribers.addIfAbsent(subscriber);
    }
}
