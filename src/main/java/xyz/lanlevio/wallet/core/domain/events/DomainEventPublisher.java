package xyz.lanlevio.wallet.core.domain.events;

/**
 * Publishes domain events to the registered {@link DomainEventSubscriber}s.
 *
 * @see SynchronousDomainEventPublisher
 */
public interface DomainEventPublisher {

    /**
     * Delivers the event to every registered subscriber.
     *
     * @param event the domain event that occurred
     */
    void publish(DomainEvent event);

    /**
     * Registers a subscriber for all events published after this call.
     *
     * @param subscriber the subscriber to add
     */
    void registerSubscriber(DomainEventSubscriber subscriber);
}
