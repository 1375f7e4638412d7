/*
 * Logs each published domain event at info level as one structured line, holding the event's
 * simple class name and its string form.
 */
package xyz.lanlevio.wallet.cli.events;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.domain.events.DomainEvent;
import xyz.lanlevio.wallet.core.domain.events.DomainEventSubscriber;

/**
 * CLI implementation of {@link DomainEventSubscriber} that writes structured log lines.
 */
public final class CliLoggingSubscriber implements DomainEventSubscriber {

    private static final Logger LOGGER = LoggerFactory.getLogger(CliLoggingSubscriber.class);

    @Override
    public void onEvent(DomainEvent event) {
        // Null events are ignored rather than logged.
        if (event == null) {
            return;
        }
        // The payload is the event's toString output.
        LOGGER.info("wallet_cli domain_event_published type={} payload={}", event.getClass().getSimpleName(), event);
    }
}
