package xyz.lanlevio.wallet.core.domain.events;

/**
 * Functional interface for subscribing to domain events.
 * Subscribers receive events published through a {@link DomainEventPublisher}.
 *
 * @see DomainEventPublisher
 */
@FunctionalInterface
public interface DomainEventSubscriber {

    /**
     * Callback invoked when a domain event is published.
     *
     * @param event the domain event that occurred
     */
    void onEvent(DomainEvent event);
}
