/*
 * Defines the outbound send contract with two operations: paying a Lightning invoice and
 * delivering tokens by P2PK over Nostr relays. Each operation takes a command record and returns a
 * result record. Command constructors reject bad input before any call is made. Result
 * constructors turn null lists into empty lists and copy any other list into an unmodifiable one,
 * so callers can iterate without null checks. PayLightningCommand.toRequest adapts a command into
 * SendService's Lightning request.
 */
package xyz.lanlevio.wallet.core.application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import xyz.lanlevio.wallet.core.SendService;
import xyz.lanlevio.wallet.core.WalletConfig;
import xyz.lanlevio.wallet.core.domain.events.DomainEvent;
import xyz.lanlevio.wallet.core.exception.WalletOperationException;
import xyz.lanlevio.wallet.core.token.TokenDecodingException;

/**
 * Application-shell use case for outbound wallet flows.
 */
public interface SendUseCase {

    PayLightningResult payLightning(PayLightningCommand command) throws WalletOperationException;

    DeliverP2pkResult deliverP2pk(DeliverP2pkCommand command)
            throws WalletOperationException, TokenDecodingException;

    /**
     * Command for paying a Lightning invoice.
     */
    record PayLightningCommand(
            WalletConfig walletConfig,
            long amount,
            String invoice
    ) {
        /**
         * The null check on invoice must run before isBlank, otherwise a null invoice would fail
         * with a bare NullPointerException instead of the named one.
         */
        public PayLightningCommand {
            Objects.requireNonNull(walletConfig, "walletConfig");
            Objects.requireNonNull(invoice, "invoice");
            if (amount <= 0) {
                throw new IllegalArgumentException("amount must be positive");
            }
            if (invoice.isBlank()) {
                throw new IllegalArgumentException("invoice must not be blank");
            }
        }

        /**
         * Unit and mint URL are taken from the wallet config's defaults, not from the command, so
         * a payment always uses the configured default mint and unit.
         */
        public SendService.SendLightningRequest toRequest() {
            return new SendService.SendLightningRequest(
                    amount,
                    walletConfig.defaultUnit(),
                    walletConfig.defaultMintUrl(),
                    invoice
            );
        }
    }

    /**
     * Result of a Lightning payment attempt.
     */
    record PayLightningResult(
            SendService.SendLightningResult.LightningStatus status,
            String message,
            List<DomainEvent> events
    ) {
        public PayLightningResult {
            Objects.requireNonNull(status, "status");
            // The events list is copied, so later changes to the caller's list do not show through
            // the result.
            events = events == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(events));
        }

        /**
         * Only SUCCESS counts; every other LightningStatus value gives false.
         */
        public boolean isSuccess() {
            return status == SendService.SendLightningResult.LightningStatus.SUCCESS;
        }
    }

    /**
     * Command for P2PK delivery of tokens over Nostr relays.
     */
    record DeliverP2pkCommand(
            WalletConfig walletConfig,
            long amount,
            String recipient,
            List<String> relayUrls,
            boolean tokenFallbackEnabled
    ) {
        public DeliverP2pkCommand {
            Objects.requireNonNull(walletConfig, "walletConfig");
            Objects.requireNonNull(recipient, "recipient");

            if (amount <= 0) {
                throw new IllegalArgumentException("amount must be positive");
            }
            if (recipient.isBlank()) {
                throw new IllegalArgumentException("recipient must not be blank");
            }

            // List.copyOf makes an immutable copy and throws on null elements. A null or empty
            // list leaves hasRelayPreference false.
            relayUrls = relayUrls == null ? List.of() : List.copyOf(relayUrls);
        }

        public boolean hasRelayPreference() {
            return !relayUrls.isEmpty();
        }
    }

    /**
     * Result of P2PK delivery attempt.
     */
    record DeliverP2pkResult(
            boolean nostrDelivered,
            boolean tokenGenerated,
            String token,
            String eventId,
            List<RelayAttempt> attempts,
            int proofCount,
            long totalAmount,
            String mintUrl,
            String unit,
            String recipient,
            List<DomainEvent> events
    ) {
        public DeliverP2pkResult {
            // Attempts are copied like events below, and a null list becomes an empty list.
            attempts = attempts == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(attempts));
            mintUrl = Objects.requireNonNull(mintUrl, "mintUrl");
            unit = Objects.requireNonNull(unit, "unit");
            recipient = Objects.requireNonNull(recipient, "recipient");

            // Zero is allowed for both totalAmount and proofCount, for example when nothing was
            // sent; only negative values are rejected.
            if (totalAmount < 0) {
                throw new IllegalArgumentException("totalAmount must be non-negative");
            }
            if (proofCount < 0) {
                throw new IllegalArgumentException("proofCount must be non-negative");
            }

            events = events == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(events));
        }

        /**
         * True if either path produced something. For example, nostrDelivered false with
         * tokenGenerated true still returns true.
         */
        public boolean deliveredOrGeneratedToken() {
            return nostrDelivered || tokenGenerated;
        }
    }

    /**
     * Single relay transmission attempt.
     */
    record RelayAttempt(
            List<String> relays,
            AttemptStatus status,
            String errorMessage
    ) {
        public RelayAttempt {
            status = Objects.requireNonNull(status, "status");
            // A null relays list becomes an empty list, and status is required, so isSuccess never
            // has to handle a null status.
            relays = relays == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(relays));
        }

        public boolean isSuccess() {
            return status == AttemptStatus.SUCCESS;
        }
    }

    /**
     * Outcome of one relay attempt; RelayAttempt.isSuccess is true only for SUCCESS.
     */
    enum AttemptStatus {
        SUCCESS,
        FAILED,
        SKIPPED
    }
}
