/*
 * Defines the receive-side contract: importing one token directly, and listening for incoming
 * transfers for a set time. Command records check their inputs when built, so implementations can
 * count on a non-null config, a non-blank token and a positive duration. Result records copy their
 * event lists into unmodifiable lists. A listen result gathers one processing outcome per transfer
 * event, and each outcome's status decides whether it counts as imported.
 */
package xyz.lanlevio.wallet.core.application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import xyz.lanlevio.wallet.core.ReceiveService;
import xyz.lanlevio.wallet.core.WalletConfig;
import xyz.lanlevio.wallet.core.domain.events.DomainEvent;
import xyz.lanlevio.wallet.core.exception.WalletOperationException;

public interface ReceiveUseCase {

    ImportTokenResult importToken(ImportTokenCommand command) throws WalletOperationException;

    ListenForTransfersResult listenForTransfers(ListenForTransfersCommand command);

    record ImportTokenCommand(WalletConfig walletConfig, String token) {
        public ImportTokenCommand {
            Objects.requireNonNull(walletConfig, "walletConfig");
            Objects.requireNonNull(token, "token");
            if (token.isBlank()) {
                throw new IllegalArgumentException("token must not be blank");
            }
        }
    }

    record ImportTokenResult(
            String mintUrl,
            String unit,
            ReceiveService.ImportResult importResult,
            boolean fromEvent,
            String sourceEventId,
            boolean ackPublished,
            String ackErrorMessage,
            List<DomainEvent> events
    ) {
        public ImportTokenResult {
            Objects.requireNonNull(mintUrl, "mintUrl");
            Objects.requireNonNull(unit, "unit");
            // An import marked as coming from an event must carry a non-blank source event id,
            // while direct imports may leave it null.
            if (fromEvent && (sourceEventId == null || sourceEventId.isBlank())) {
                throw new IllegalArgumentException("sourceEventId required for event imports");
            }
            // Copying means later changes to the caller's list do not show through, and a null
            // list becomes an empty one.
            events = events == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(events));
        }

        public boolean hasNewProofs() {
            // A null import result gives false, not a NullPointerException.
            return importResult != null && importResult.hasNewProofs();
        }
    }

    record ListenForTransfersCommand(
            WalletConfig walletConfig,
            int durationSeconds,
            List<String> relayUrls
    ) {
        public ListenForTransfersCommand {
            Objects.requireNonNull(walletConfig, "walletConfig");
            if (durationSeconds <= 0) {
                throw new IllegalArgumentException("durationSeconds must be positive");
            }
            // List.copyOf throws on null elements, so a relay list holding a null fails here,
            // while a null list becomes empty.
            relayUrls = relayUrls == null ? List.of() : List.copyOf(relayUrls);
        }

        public boolean hasRelayOverride() {
            // An empty list, including one passed as null, means no relay override.
            return !relayUrls.isEmpty();
        }
    }

    record ListenForTransfersResult(
            List<TransferProcessingResult> events,
            List<DomainEvent> publishedEvents
    ) {
        public ListenForTransfersResult {
            events = events == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(events));
            publishedEvents = publishedEvents == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(publishedEvents));
        }

        public long successCount() {
            // For events with statuses IMPORTED, DUPLICATE_ONLY and FAILED, the count is 2.
            return events.stream().filter(TransferProcessingResult::wasImported).count();
        }
    }

    record TransferProcessingResult(
            String eventId,
            String sender,
            String mintUrl,
            String unit,
            ReceiveService.ImportResult importResult,
            ProcessingStatus status,
            boolean ackPublished,
            String errorMessage,
            String ackErrorMessage,
            List<DomainEvent> events
    ) {
        public TransferProcessingResult {
            Objects.requireNonNull(eventId, "eventId");
            Objects.requireNonNull(status, "status");
            events = events == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(events));
        }

        /**
         * FAILED and IGNORED are the only statuses for which this returns false.
         */
        public boolean wasImported() {
            return status == ProcessingStatus.IMPORTED
                    || status == ProcessingStatus.DUPLICATE_ONLY
                    || status == ProcessingStatus.PARTIALLY_IMPORTED;
        }
    }

    enum ProcessingStatus {
        IMPORTED,
        PARTIALLY_IMPORTED,
        DUPLICATE_ONLY,
        FAILED,
        IGNORED
    }
}
