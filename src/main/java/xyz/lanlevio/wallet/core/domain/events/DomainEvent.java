package xyz.lanlevio.wallet.core.domain.events;

/**
 * Marker interface for all domain events.
 * Events represent occurrences in the domain that other parts of the system might need to know about.
 */
public interface DomainEvent {
}
