/*
 * Runs the wallet's send and receive use cases by calling the send and receive services, encoding
 * and decoding tokens, and publishing signed Nostr events through the transfer publisher. Each
 * operation builds domain events, publishes them at once, and returns them in its result. A
 * peer-to-peer send reserves proofs, wraps them in a kind 9321 event and tries preferred relays,
 * then other active relays, then falls back to handing back the raw token; if none of these paths
 * commits, the reservation is cancelled. Listening subscribes for a fixed time, imports each
 * distinct incoming transfer once, and answers each import with a kind 7376 acknowledgement.
 */
package xyz.lanlevio.wallet.core.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import xyz.lanlevio.wallet.core.ReceiveService;
import xyz.lanlevio.wallet.core.SendService;
import xyz.lanlevio.wallet.core.WalletConfig;
import xyz.lanlevio.wallet.core.domain.events.DomainEvent;
import xyz.lanlevio.wallet.core.domain.events.DomainEventPublisher;
import xyz.lanlevio.wallet.core.domain.events.ProofReservedEvent;
import xyz.lanlevio.wallet.core.domain.events.TransferAckPublishedEvent;
import xyz.lanlevio.wallet.core.domain.events.TransferChannel;
import xyz.lanlevio.wallet.core.domain.events.TransferCompletedEvent;
import xyz.lanlevio.wallet.core.domain.events.TransferInitiatedEvent;
import xyz.lanlevio.wallet.core.exception.ProofImportException;
import xyz.lanlevio.wallet.core.exception.RelayDeliveryException;
import xyz.lanlevio.wallet.core.exception.WalletOperationException;
import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrSubscription;
import xyz.lanlevio.wallet.core.nostr.ports.TransferPublisher;
import xyz.lanlevio.wallet.core.proof.NewProof;
import xyz.lanlevio.wallet.core.proof.ProofRecord;
import xyz.lanlevio.wallet.core.token.TokenCodec;
import xyz.lanlevio.wallet.core.token.TokenDecodingException;
import xyz.lanlevio.wallet.core.token.TokenEnvelope;
import xyz.lanlevio.wallet.core.util.MessageUtils;

/**
 * Default implementation of {@link SendUseCase} and {@link ReceiveUseCase} that orchestrates
 * {@link SendService}, {@link ReceiveService} and the Nostr transfer publisher while capturing
 * domain events for downstream observers.
 */
public class WalletApplicationService implements SendUseCase, ReceiveUseCase {

    private final SendService sendService;
    private final ReceiveService receiveService;
    private final TokenCodec tokenCodec;
    private final TransferPublisher transferPublisher;
    private final DomainEventPublisher domainEventPublisher;
    /**
     * One mapper serves every JSON step here: building transfer content, parsing incoming content,
     * and writing ack bodies. Jackson's ObjectMapper is thread-safe once configured, so relay
     * callbacks can share it.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public WalletApplicationService(SendService sendService,
                                    ReceiveService receiveService,
                                    TokenCodec tokenCodec,
                                    TransferPublisher transferPublisher,
                                    DomainEventPublisher domainEventPublisher) {
        // Each dependency is checked here, so a missing one fails at construction, with the
        // parameter name as the message, rather than on first use.
        this.sendService = Objects.requireNonNull(sendService, "sendService");
        this.receiveService = Objects.requireNonNull(receiveService, "receiveService");
        this.tokenCodec = Objects.requireNonNull(tokenCodec, "tokenCodec");
        this.transferPublisher = Objects.requireNonNull(transferPublisher, "transferPublisher");
        this.domainEventPublisher = Objects.requireNonNull(domainEventPublisher, "domainEventPublisher");
    }

    @Override
    public PayLightningResult payLightning(PayLightningCommand command) throws WalletOperationException {
        Objects.requireNonNull(command, "command");
        // The service is initialised with the command's config before every call, so each request
        // uses its own default mint and unit.
        sendService.init(command.walletConfig());

        List<DomainEvent> events = new ArrayList<>();
        // The invoice is the transfer reference, and the config's default mint and unit tag the
        // event; the initiated event is published before sending, so observers see it even if
        // sendLightning throws.
        recordEvent(new TransferInitiatedEvent(TransferChannel.LIGHTNING,
                command.invoice(),
                command.walletConfig().defaultMintUrl(),
                command.amount(),
                command.walletConfig().defaultUnit()), events);

        SendService.SendLightningResult result = sendService.sendLightning(command.toRequest());

        // The success flag is copied from the send result; the next flag stays false because only
        // the token-fallback path of deliverP2pk sets it.
        recordEvent(new TransferCompletedEvent(TransferChannel.LIGHTNING,
                command.invoice(),
                command.walletConfig().defaultMintUrl(),
                command.amount(),
                command.walletConfig().defaultUnit(),
                result.isSuccess(),
                false,
                result.message()), events);

        return new PayLightningResult(result.status(), result.message(), events);
    }

    @Override
    public DeliverP2pkResult deliverP2pk(DeliverP2pkCommand command) throws WalletOperationException, TokenDecodingException {
        Objects.requireNonNull(command, "command");
        sendService.init(command.walletConfig());

        List<DomainEvent> events = new ArrayList<>();
        // The request uses the command amount with the config's default unit and mint. The
        // prepared send must end in commit or cancel, which the committed flag and the finally
        // block guarantee.
        SendService.PreparedP2pkSend prepared = sendService.prepareP2pkSend(new SendService.P2pkSendRequest(
                command.amount(),
                command.walletConfig().defaultUnit(),
                command.walletConfig().defaultMintUrl()
        ));
        boolean committed = false;
        // Records one entry per publish attempt in order, preferred and then fallback, and is
        // returned to the caller on every non-throwing path.
        List<RelayAttempt> attempts = new ArrayList<>();

        try {
            List<ProofRecord> proofs = prepared.proofs();
            // Reports the number of reserved proofs and their total, which may differ from the
            // requested amount.
            recordEvent(new ProofReservedEvent(
                    command.walletConfig().defaultMintUrl(),
                    command.walletConfig().defaultUnit(),
                    proofs.size(),
                    prepared.totalAmount(),
                    command.recipient()
            ), events);

            // The token is encoded before the Nostr event is built because the event content
            // embeds it; the same token is returned later on the fallback path.
            String token = tokenCodec.encode(toEnvelope(command.walletConfig(), proofs));
            NostrEvent transferEvent = createTransferEvent(command, proofs, token);
            String eventId = transferEvent.id();

            recordEvent(new TransferInitiatedEvent(TransferChannel.P2PK,
                    eventId,
                    command.recipient(),
                    prepared.totalAmount(),
                    command.walletConfig().defaultUnit()), events);

            // Explicit relays are normalised first; an empty result, including a null list, means
            // "use all active relays" instead.
            List<String> preferred = normalize(command.relayUrls());
            if (preferred.isEmpty()) {
                preferred = transferPublisher.activeRelayUrls();
            }

            // Skips straight to the fallback decision when there are no preferred relays and no
            // active relays.
            List<String> attemptedPrimary = preferred;
            if (!attemptedPrimary.isEmpty()) {
                try {
                    TransferPublisher.PublishResult publishResult = transferPublisher.publishTransfer(transferEvent, attemptedPrimary);
                    // Records the relay list reported by the publisher, not the requested list, so
                    // a success entry shows where delivery actually happened.
                    attempts.add(new RelayAttempt(publishResult.relays(), AttemptStatus.SUCCESS, null));
                    // Commit happens only after publishTransfer returns, so a publish failure
                    // leaves the proofs uncommitted for the retry or the fallback below.
                    prepared.commit();
                    committed = true;
                    recordEvent(new TransferCompletedEvent(TransferChannel.P2PK,
                            transferEvent.id(),
                            command.recipient(),
                            prepared.totalAmount(),
                            command.walletConfig().defaultUnit(),
                            true,
                            false,
                            "nostr_delivered"), events);
                    return new DeliverP2pkResult(true,
                            false,
                            null,
                            transferEvent.id(),
                            attempts,
                            proofs.size(),
                            prepared.totalAmount(),
                            command.walletConfig().defaultMintUrl(),
                            command.walletConfig().defaultUnit(),
                            command.recipient(),
                            events);
                } catch (RuntimeException publishError) {
                    // Only RuntimeException is treated as a delivery failure and recorded with the
                    // requested relays; the method then moves on rather than returning.
                    attempts.add(new RelayAttempt(attemptedPrimary, AttemptStatus.FAILED, publishError.getMessage()));
                }
            }

            // Without fallback, the failure is reported and thrown while committed is still false,
            // so the finally block cancels the reservation.
            if (!command.tokenFallbackEnabled()) {
                recordEvent(new TransferCompletedEvent(TransferChannel.P2PK,
                        eventId,
                        command.recipient(),
                        prepared.totalAmount(),
                        command.walletConfig().defaultUnit(),
                        false,
                        false,
                        "relay_delivery_failed"), events);
                throw new RelayDeliveryException("Relay delivery failed and token fallback disabled", true);
            }

            // The retry targets only active relays not already tried; when the preferred list came
            // from activeRelayUrls and that call returns the same list again, this is empty and
            // the retry is skipped.
            List<String> fallbackRelays = computeFallbackRelays(preferred);
            if (!fallbackRelays.isEmpty()) {
                try {
                    TransferPublisher.PublishResult publishResult = transferPublisher.publishTransfer(transferEvent, fallbackRelays);
                    attempts.add(new RelayAttempt(publishResult.relays(), AttemptStatus.SUCCESS, null));
                    prepared.commit();
                    committed = true;
                    recordEvent(new TransferCompletedEvent(TransferChannel.P2PK,
                            transferEvent.id(),
                            command.recipient(),
                            prepared.totalAmount(),
                            command.walletConfig().defaultUnit(),
                            true,
                            false,
                            "nostr_delivered_retry"), events);
                    return new DeliverP2pkResult(true,
                            false,
                            null,
                            transferEvent.id(),
                            attempts,
                            proofs.size(),
                            prepared.totalAmount(),
                            command.walletConfig().defaultMintUrl(),
                            command.walletConfig().defaultUnit(),
                            command.recipient(),
                            events);
                } catch (RuntimeException publishError) {
                    attempts.add(new RelayAttempt(fallbackRelays, AttemptStatus.FAILED, publishError.getMessage()));
                }
            }

            // Reaching here means every relay attempt failed or none was possible; the proofs are
            // still committed because the token returned to the caller now carries them.
            prepared.commit();
            committed = true;
            recordEvent(new TransferCompletedEvent(TransferChannel.P2PK,
                    transferEvent.id(),
                    command.recipient(),
                    prepared.totalAmount(),
                    command.walletConfig().defaultUnit(),
                    false,
                    true,
                    "token_generated"), events);
            // Here the first flag is false and the second is true, and the token is included so
            // the caller can deliver it by other means; the result carries the locally computed
            // eventId even though no relay accepted it.
            return new DeliverP2pkResult(false,
                    true,
                    token,
                    eventId,
                    attempts,
                    proofs.size(),
                    prepared.totalAmount(),
                    command.walletConfig().defaultMintUrl(),
                    command.walletConfig().defaultUnit(),
                    command.recipient(),
                    events);
        } finally {
            // Any exception, including encoding failures, event-building failures and the
            // relay-delivery exception, arrives here before commit and releases the prepared
            // proofs.
            if (!committed) {
                prepared.cancel();
            }
        }
    }

    private List<String> computeFallbackRelays(List<String> preferred) {
        Set<String> preferredSet = new HashSet<>(preferred);
        return transferPublisher.activeRelayUrls().stream()
                .filter(url -> !preferredSet.contains(url))
                .collect(Collectors.toList());
    }

    /**
     * A shortcut for callers that keep only a per-operation event list.
     */
    private <T extends DomainEvent> T recordEvent(T event, List<DomainEvent> collector) {
        return recordEvent(event, collector, null);
    }

    private <T extends DomainEvent> T recordEvent(T event,
                                                  List<DomainEvent> collector,
                                                  List<DomainEvent> aggregate) {
        // Returns null for a null event without touching either list or the publisher.
        if (event == null) {
            return null;
        }
        if (collector != null) {
            collector.add(event);
        }
        if (aggregate != null) {
            aggregate.add(event);
        }
        // The event is added to the lists before publishing, so if publish throws, the event is
        // already in the returned lists.
        domainEventPublisher.publish(event);
        return event;
    }

    private NostrEvent createTransferEvent(DeliverP2pkCommand command, List<ProofRecord> proofs, String token) {
        // The tags carry the recipient (p), mint (u), the requested amount and the proof count;
        // isRelevantEvent on the receiving side matches the p tag.
        List<List<String>> tags = new ArrayList<>();
        tags.add(List.of("p", command.recipient()));
        tags.add(List.of("u", command.walletConfig().defaultMintUrl()));
        tags.add(List.of("amount", Long.toString(command.amount())));
        tags.add(List.of("proofs", Integer.toString(proofs.size())));
        // Because the timestamp comes from the clock, two calls with the same inputs give
        // different ids even though the id derivation is deterministic.
        Instant createdAt = Instant.now();
        String pubkey = transferPublisher.walletPublicKey();
        String content = buildEventContent(command.walletConfig(), command.recipient(), proofs.size(), token);
        // kind 9321: wallet transfer event
        String eventId = NostrEvent.generateDeterministicId(pubkey, 9321, content, tags, createdAt);
        // The event is built with a null final argument, and its id is computed from pubkey, kind,
        // content, tags and timestamp.
        return new NostrEvent(eventId, pubkey, 9321, content, createdAt, tags, null);
    }

    private String buildEventContent(WalletConfig config, String recipient, int proofCount, String token) {
        // String.valueOf turns any null mint, unit, recipient or token into the text "null"
        // instead of omitting the field; proof_count is written as a JSON number.
        return mapper.createObjectNode()
                .put("type", "p2pk")
                .put("mint", String.valueOf(config.defaultMintUrl()))
                .put("unit", String.valueOf(config.defaultUnit()))
                .put("recipient", String.valueOf(recipient))
                .put("proof_count", proofCount)
                .put("token", String.valueOf(token))
                .toString();
    }

    private TokenEnvelope toEnvelope(WalletConfig config, List<ProofRecord> proofs) {
        // Copies only amount, C, secret and keyset id from each record into the token, and the
        // toImportRequest method reverses this mapping.
        List<TokenEnvelope.TokenProof> tokenProofs = proofs.stream()
                .map(proof -> new TokenEnvelope.TokenProof(
                        proof.amount(),
                        proof.cHex(),
                        proof.secret(),
                        proof.keysetId()))
                .toList();
        return new TokenEnvelope(config.defaultMintUrl(), config.defaultUnit(), tokenProofs);
    }

    private List<String> normalize(Collection<String> relays) {
        // Null input yields an empty list, which deliverP2pk treats as "no preference".
        if (relays == null) {
            return List.of();
        }
        return relays.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(url -> url.endsWith("/") ? url.substring(0, url.length() - 1) : url)
                .distinct()
                .toList();
    }

    @Override
    public ImportTokenResult importToken(ImportTokenCommand command) throws WalletOperationException {
        Objects.requireNonNull(command, "command");
        receiveService.init(command.walletConfig());

        try {
            // Any codec failure comes out of decodeToken as TokenDecodingException, which is
            // rewrapped below as a ProofImportException for callers.
            TokenEnvelope envelope = decodeToken(command.token());
            ReceiveService.ImportRequest request = toImportRequest(envelope);
            ReceiveService.ImportResult result = receiveService.importProofs(request);
            // The mint and unit come from the token itself, not from the config; the remaining
            // arguments are fixed defaults because a direct import publishes no ack and records no
            // events.
            return new ImportTokenResult(request.mintUrl(), request.unit(), result, false, null, false, null, List.of());
        } catch (TokenDecodingException decoding) {
            throw new ProofImportException("Failed to decode token payload: " + MessageUtils.safeMessage(decoding), decoding);
        }
    }

    @Override
    public ListenForTransfersResult listenForTransfers(ListenForTransfersCommand command) {
        Objects.requireNonNull(command, "command");
        receiveService.init(command.walletConfig());

        // An empty relay list after normalisation is passed through unchanged; this method does
        // not substitute active relays.
        List<String> relays = normalize(command.relayUrls());
        // Keyed by event id, so the same transfer seen on several relays is imported only once per
        // listen call.
        Set<String> processedEvents = ConcurrentHashMap.newKeySet();
        // The concurrent set and lists tolerate callbacks on whatever thread openSubscription
        // delivers them, while the caller thread sleeps.
        List<TransferProcessingResult> results = new CopyOnWriteArrayList<>();
        List<DomainEvent> aggregateEvents = new CopyOnWriteArrayList<>();

        // The filter is also applied again in the consumer below, so delivery paths that bypass
        // the subscription filter still cannot trigger an import.
        NostrSubscription subscription = new NostrSubscription("wallet-receive", event -> isRelevantEvent(event));
        Consumer<NostrEvent> consumer = event -> {
            if (!isRelevantEvent(event)) {
                return;
            }
            // Set.add returns false for a repeat id, so only the first arrival is handled.
            if (!processedEvents.add(event.id())) {
                return;
            }
            results.add(handleIncomingEvent(event, aggregateEvents));
        };

        // The subscription stays open only while this thread sleeps; try-with-resources closes it
        // afterwards, and failures to open or close are wrapped as "Failed to subscribe to
        // relays".
        try (AutoCloseable ignored = transferPublisher.openSubscription(relays, subscription, consumer)) {
            TimeUnit.SECONDS.sleep(command.durationSeconds());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before rethrowing, so callers further up can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Listen interrupted", e);
        } catch (Exception e) {
            throw new RuntimeException("Failed to subscribe to relays", e);
        }

        List<TransferProcessingResult> snapshot;
        synchronized (results) {
            // List.copyOf gives an immutable snapshot, so callbacks that arrive later cannot
            // change the returned result.
            snapshot = List.copyOf(results);
        }
        List<DomainEvent> eventSnapshot = List.copyOf(aggregateEvents);
        return new ListenForTransfersResult(snapshot, eventSnapshot);
    }

    private boolean isRelevantEvent(NostrEvent event) {
        // Accepts only kind 9321, the kind createTransferEvent emits.
        if (event == null || event.kind() != 9321) {
            return false;
        }
        String target = transferPublisher.walletPublicKey();
        for (List<String> tag : event.tags()) {
            // A match needs a p tag with at least two entries whose value equals this wallet's
            // public key, ignoring case; shorter tags are skipped.
            if (tag.size() >= 2 && "p".equals(tag.get(0)) && target.equalsIgnoreCase(tag.get(1))) {
                return true;
            }
        }
        return false;
    }

    private TransferProcessingResult handleIncomingEvent(NostrEvent event, List<DomainEvent> aggregateEvents) {
        List<DomainEvent> localEvents = new ArrayList<>();
        try {
            JsonNode node = mapper.readTree(event.content());
            // A type other than p2pk, compared case-insensitively, is IGNORED rather than FAILED,
            // and a missing type reads as an empty string and is ignored too.
            if (!"p2pk".equalsIgnoreCase(node.path("type").asText())) {
                return new TransferProcessingResult(event.id(), event.pubkey(), null, null, null, ProcessingStatus.IGNORED, false, "Unsupported transfer type", null, List.of());
            }

            // A missing token field falls back to the empty string, so both missing and blank
            // tokens give the same FAILED result.
            String tokenValue = Optional.ofNullable(node.path("token").asText(null)).orElse("");
            if (tokenValue.isBlank()) {
                return new TransferProcessingResult(event.id(), event.pubkey(), null, null, null, ProcessingStatus.FAILED, false, "Transfer event missing token payload", null, List.of());
            }

            TokenEnvelope envelope = decodeToken(tokenValue);
            ReceiveService.ImportRequest request = toImportRequest(envelope);
            ReceiveService.ImportResult result = receiveService.importProofs(request);

            // The ack is sent for both new and duplicate-only imports; its failure leaves the
            // import status unchanged and only adds the "Ack delivery failed" message.
            boolean ackPublished = publishAck(event, request, result, localEvents, aggregateEvents);
            // A token whose proofs were all known before is DUPLICATE_ONLY, which lets a resent
            // transfer be recognised without an error.
            ProcessingStatus status = result.hasNewProofs() ? ProcessingStatus.IMPORTED : ProcessingStatus.DUPLICATE_ONLY;
            return new TransferProcessingResult(event.id(), event.pubkey(), request.mintUrl(), request.unit(), result,
                    status, ackPublished, null, ackPublished ? null : "Ack delivery failed", List.copyOf(localEvents));
        } catch (TokenDecodingException decoding) {
            try {
                // The content is parsed again only to report mint and unit from the event; both
                // must be present and non-blank, otherwise the generic failure below applies.
                JsonNode node = mapper.readTree(event.content());
                String mint = Optional.ofNullable(node.path("mint").asText(null)).orElse(null);
                String unit = Optional.ofNullable(node.path("unit").asText(null)).orElse(null);
                if (mint != null && !mint.isBlank() && unit != null && !unit.isBlank()) {
                    return new TransferProcessingResult(event.id(), event.pubkey(), mint, unit, null, ProcessingStatus.FAILED, false,
                            "Failed to decode token payload: " + MessageUtils.safeMessage(decoding), null, List.of());
                }
            } catch (Exception ignored) {
                // fall through to failure result
            }
            return new TransferProcessingResult(event.id(), event.pubkey(), null, null, null, ProcessingStatus.FAILED, false,
                    "Failed to decode token payload: " + MessageUtils.safeMessage(decoding), null, List.of());
        } catch (ProofImportException importError) {
            return new TransferProcessingResult(event.id(), event.pubkey(), null, null, null, ProcessingStatus.FAILED, false,
                    importError.getUserMessage(), null, List.of());
        } catch (WalletOperationException importError) {
            return new TransferProcessingResult(event.id(), event.pubkey(), null, null, null, ProcessingStatus.FAILED, false,
                    importError.getUserMessage(), null, List.of());
        } catch (IOException parse) {
            // Reached when the content is not valid JSON, before any import takes place.
            return new TransferProcessingResult(event.id(), event.pubkey(), null, null, null, ProcessingStatus.FAILED, false,
                    "Failed to parse event: " + MessageUtils.safeMessage(parse), null, List.of());
        }
    }

    private boolean publishAck(NostrEvent source,
                               ReceiveService.ImportRequest request,
                               ReceiveService.ImportResult result,
                               List<DomainEvent> localEvents,
                               List<DomainEvent> aggregateEvents) {
        // The status text goes into both the ack body and the status tag, so the sender sees
        // whether anything new was credited.
        String status = result.hasNewProofs() ? "ok" : "duplicate";
        try {
            String content = mapper.writeValueAsString(buildAckBody(source, request, result, status));
            List<List<String>> tags = new ArrayList<>();
            tags.add(List.of("e", source.id()));
            tags.add(List.of("p", source.pubkey()));
            tags.add(List.of("u", request.mintUrl()));
            tags.add(List.of("status", status));
            // The event id appears twice: once as a plain e tag, and once with an empty third
            // entry and the marker redeemed.
            tags.add(List.of("e", source.id(), "", "redeemed"));

            Instant createdAt = Instant.now();
            String pubkey = transferPublisher.walletPublicKey();
            // kind 7376: token history event
            String historyId = NostrEvent.generateDeterministicId(pubkey, 7376, content, tags, createdAt);
            NostrEvent history = new NostrEvent(historyId, pubkey, 7376, content, createdAt, tags, null);
            transferPublisher.publishAck(history);
            // The domain event is recorded only after publishAck returns, so a failed ack leaves
            // neither list changed.
            recordEvent(new TransferAckPublishedEvent(source.id(), request.mintUrl(), request.unit(), result.importedCount(), result.duplicateCount()),
                    localEvents, aggregateEvents);
            return true;
        } catch (IOException serialise) {
            // Serialisation and relay failures are reported as false instead of propagating, so
            // one bad ack cannot abort processing of the incoming transfer.
            return false;
        } catch (RuntimeException relay) {
            return false;
        }
    }

    private TokenEnvelope decodeToken(String tokenValue) throws TokenDecodingException {
        try {
            // Any exception from the codec becomes a TokenDecodingException: existing ones are
            // rethrown unchanged, and others are wrapped with a safe message and their cause.
            return tokenCodec.decode(tokenValue);
        } catch (Exception e) {
            if (e instanceof TokenDecodingException decodingException) {
                throw decodingException;
            }
            throw new TokenDecodingException("Failed to decode token payload: " + MessageUtils.safeMessage(e), e);
        }
    }

    private ReceiveService.ImportRequest toImportRequest(TokenEnvelope envelope) {
        // Every envelope proof becomes a NewProof with the same four fields; mint and unit are
        // taken from the envelope, not from config.
        List<NewProof> proofs = envelope.proofs().stream()
                .map(proof -> new NewProof(proof.amount(), proof.cHex(), proof.secret(), proof.keysetId()))
                .toList();
        return new ReceiveService.ImportRequest(envelope.mintUrl(), envelope.unit(), proofs);
    }

    private Map<String, Object> buildAckBody(NostrEvent source,
                                             ReceiveService.ImportRequest request,
                                             ReceiveService.ImportResult result,
                                             String status) {
        // Map.of throws NullPointerException for any null value, such as a null mint, which
        // publishAck then catches and reports as a failed ack. Its iteration order is unspecified,
        // so the key order in the JSON is not fixed.
        return Map.of(
                "type", "ack",
                "event", source.id(),
                "status", status,
                "mint", request.mintUrl(),
                "unit", request.unit(),
                "imported", result.importedCount(),
                "duplicates", result.duplicateCount(),
                "imported_amount", result.importedAmount(),
                "duplicate_amount", result.duplicateAmount()
        );
    }
}
