package xyz.lanlevio.cashu.ledger.trace.publisher;

import xyz.lanlevio.cashu.ledger.trace.core.TransactionEvent;

/**
 * Receives trace events and hands them on (e.g. to a relay or a local sink).
 *
 * <p>Producers treat publishing as best effort: a {@link RuntimeException} thrown here is
 * logged by the producer and never fails the traced operation.
 */
@FunctionalInterface
public interface TraceabilityPublisher {

    /**
     * Hands one event on.
     *
     * @param event the event
     */
    void publish(TransactionEvent event);
}
