package xyz.lanlevio.wallet.core.ports;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Port for publishing token transfers.
 *
 * <p>Abstracts token transfer mechanisms (e.g., Nostr, HTTP, etc.)
 * from the core adapters. Implementations can use various communication
 * channels to deliver tokens to recipients.
 *
 * <p>Supports two transfer modes:
 * <ul>
 *   <li>{@link #publish(TransferMessage)}: Fire-and-forget transfer</li>
 *   <li>{@link #publishWithAck(TransferMessage, boolean)}: Transfer with acknowledgment</li>
 * </ul>
 */
public interface TransferPublisher {

    /**
     * Publishes a token transfer (fire-and-forget).
     *
     * @param message transfer message to publish
     * @return future that completes when transfer is published
     */
    CompletableFuture<PublishResult> publish(TransferMessage message);

    /**
     * Publishes a token transfer with optional acknowledgment.
     *
     * <p>When {@code ackRequired} is true, the implementation should configure
     * the transfer to request an acknowledgment from the recipient.
     *
     * @param message     transfer message to publish
     * @param ackRequired whether to also subscribe for an acknowledgment
     * @return future that completes when transfer is published
     */
    CompletableFuture<PublishResult> publishWithAck(TransferMessage message, boolean ackRequired);

    /**
     * Checks if the transfer mechanism is healthy and ready.
     *
     * @return true if the wallet can accept transfers
     */
    boolean isHealthy();

    /**
     * Gets the list of active transfer endpoints.
     *
     * @return list of endpoint identifiers (e.g., relay URLs)
     */
    List<String> getActiveEndpoints();

    /**
     * Result of publishing a transfer.
     *
     * @param transferId   transfer ID
     * @param delivered    whether transfer was delivered to at least one endpoint
     * @param endpoints    successful endpoints
     * @param acknowledged whether the transfer was acknowledged
     * @param error        error message (if failed)
     */
    record PublishResult(
            String transferId,
            boolean delivered,
            List<String> endpoints,
            boolean acknowledged,
            String error
    ) {
        /**
         * Keeping the compact constructor means later list changes cannot alter a result, and
         * endpoints is never null.
         */
        public PublishResult {
            // Defensive immutable copy; null becomes an empty list
            endpoints = endpoints == null ? List.of() : List.copyOf(endpoints);
        }

        /**
         * Creates a successful publish result with publish-only acknowledgment.
         *
         * @param transferId transfer ID
         * @param endpoints  successful endpoints
         * @return success result
         */
        public static PublishResult success(String transferId, List<String> endpoints) {
            // Delivered but acknowledged is false, even if the message requested an ack.
            return new PublishResult(transferId, true, endpoints, false, null);
        }

        /**
         * Creates a successful publish result with acknowledgment.
         *
         * @param transferId transfer ID
         * @param endpoints  successful endpoints
         * @return success result with acknowledged=true
         */
        public static PublishResult successWithAck(String transferId, List<String> endpoints) {
            // Both delivered and acknowledged are true, with no error.
            return new PublishResult(transferId, true, endpoints, true, null);
        }

        /**
         * Creates a failed publish result.
         *
         * @param transferId transfer ID
         * @param error      error message
         * @return failed result
         */
        public static PublishResult failure(String transferId, String error) {
            // Always has no endpoints and acknowledged false, whatever endpoints were reached.
            return new PublishResult(transferId, false, List.of(), false, error);
        }
    }
}
