/*
 * Publishes a TransactionEvent for each completed mint, swap, melt or melt refund, so that each
 * wallet operation can be traced. Each record method runs the same pipeline. It returns at once
 * without a publisher, then skips with a warning on inputs the event cannot carry. Otherwise it
 * resolves an operation id from the registry under a kind-specific key, builds the event stamped
 * with the current instant, and publishes it. Runtime exceptions anywhere in that pipeline are
 * caught and routed to safeWarn, so tracing problems never reach the caller's operation. The
 * constructor fixes all configuration in final fields, and pseudonymize derives the initiator
 * field from the customer key with HMAC-SHA256.
 */
package xyz.lanlevio.wallet.core.trace;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.LoggerFactory;

import xyz.lanlevio.cashu.ledger.trace.core.LightningRef;
import xyz.lanlevio.cashu.ledger.trace.core.NostrEventMetadata;
import xyz.lanlevio.cashu.ledger.trace.core.OperationKind;
import xyz.lanlevio.cashu.ledger.trace.core.OutputRole;
import xyz.lanlevio.cashu.ledger.trace.core.PrivacyMode;
import xyz.lanlevio.cashu.ledger.trace.core.ProofRef;
import xyz.lanlevio.cashu.ledger.trace.core.TransactionEvent;
import xyz.lanlevio.cashu.ledger.trace.publisher.OperationIdRegistry;
import xyz.lanlevio.cashu.ledger.trace.publisher.TraceabilityPublisher;
import xyz.lanlevio.wallet.core.api.QuoteRef;
import xyz.lanlevio.wallet.core.proof.NewProof;

/**
 * Wallet-side observer that publishes a populated {@link TransactionEvent}
 * for mint, swap, melt and melt_refund via a supplied
 * {@link TraceabilityPublisher}.
 *
 * <p>Failure mode: every method swallows runtime exceptions from building or
 * publishing the event and logs locally; the user-facing operation continues.
 *
 * <p>Pseudonymization: when {@code customerPubkeyHex} and
 * {@code redactionKeyHex} are both supplied, {@code initiatorPubkey}
 * is HMAC-SHA256(key, lowercased customerPubkey). When the key is null/blank
 * the {@code initiatorPubkey} field is omitted entirely.
 *
 * <p>Without a publisher every {@code record*} method is a no-op.
 */
public class WalletTraceProducer {

    /**
     * Logs a warning without ever throwing: if SLF4J fails (any
     * {@code Throwable}), the message is printed to stderr instead, and if that
     * fails too, it is dropped.
     */
    private static void safeWarn(String fmt, Object... args) {
        // Catches Throwable rather than Exception, so even an Error raised while obtaining or
        // using the logger is contained here.
        try {
            LoggerFactory.getLogger(WalletTraceProducer.class).warn(fmt, args);
        } catch (Throwable t) {
            try {
                // Converts SLF4J placeholders for String.format, for example "fee={} unit={}"
                // becomes "fee=%s unit=%s". A mismatched argument count or a stray percent sign
                // makes format throw, which the inner catch absorbs.
                System.err.println("[nostr][trace] " + String.format(fmt.replace("{}", "%s"), args));
            } catch (Throwable e) {
                // Tracing must never fail the customer operation; this is the last resort.
            }
        }
    }

    /**
     * HexFormat.of() produces lowercase hex with no delimiters, and one immutable instance serves
     * both parsing the key and formatting the digest.
     */
    private static final HexFormat HEX = HexFormat.of();

    /**
     * Null disables every record method; isEnabled reports exactly this check.
     */
    private final TraceabilityPublisher publisher;
    /**
     * Consulted only after the publisher check. A null registry with a publisher present throws
     * NullPointerException inside the try, which ends up as a warning and no event.
     */
    private final OperationIdRegistry idRegistry;
    private final String mintUrl;
    private final String producerPubkeyHex;
    /**
     * Hex-encoded HMAC key; when null or blank, the initiator field is left empty.
     */
    private final String redactionKeyHex;
    /**
     * Copied into every event as Optional.ofNullable, independently of whether redactionKeyHex is
     * set.
     */
    private final String redactionKeyId;

    /**
     * All fields null, so isEnabled is false and each record method returns before doing any work.
     */
    public WalletTraceProducer() {
        this(null, null, null, null, null, null);
    }

    public WalletTraceProducer(
            TraceabilityPublisher publisher,
            OperationIdRegistry idRegistry,
            String mintUrl,
            String producerPubkeyHex,
            String redactionKeyHex,
            String redactionKeyId) {
        this.publisher = publisher;
        this.idRegistry = idRegistry;
        this.mintUrl = mintUrl;
        this.producerPubkeyHex = producerPubkeyHex;
        this.redactionKeyHex = redactionKeyHex;
        this.redactionKeyId = redactionKeyId;
    }

    public boolean isEnabled() {
        return publisher != null;
    }

    /**
     * Record a successful mint, with the new proofs as outputs and a
     * {@code MINT_QUOTE_REQUESTED} LightningRef for the quote.
     */
    public void recordMint(
            String quoteId, String unit, long amount,
            List<NewProof> newProofs, String customerPubkeyHex) {
        // This guard sits outside the try, so a disabled producer does no work and logs nothing.
        if (publisher == null) return;
        try {
            // A mint only creates proofs, so the event gets these as outputs, while inputs and
            // output roles stay empty lists.
            List<ProofRef> outputs = ProofRefBuilder.fromNewProofs(newProofs);
            // The operation id is resolved under kind "mint" with a key built from the quote id.
            String operationId = idRegistry.resolve(
                    "mint", WalletOperationIdKeys.mintKey(quoteId));
            // The event carries this full-precision instant plus a copy truncated to whole
            // seconds. For example, an instant 5.789 s past a minute becomes 5 s past it, because
            // ofEpochSecond(getEpochSecond()) drops the nanoseconds.
            Instant transitionAt = Instant.now();
            TransactionEvent event = new TransactionEvent(
                    Optional.empty(),
                    operationId,
                    OperationKind.MINT,
                    mintUrl,
                    unit,
                    transitionAt,
                    Instant.ofEpochSecond(transitionAt.getEpochSecond()),
                    producerPubkeyHex,
                    pseudonymize(customerPubkeyHex),
                    List.of(),
                    outputs,
                    List.of(),
                    Optional.of(new LightningRef(
                            quoteId, mintUrl,
                            Optional.empty(), Optional.empty(),
                            Optional.of(amount), Optional.empty(),
                            OperationKind.MINT_QUOTE_REQUESTED, false)),
                    Optional.empty(), Optional.empty(), Optional.empty(),
                    Optional.empty(), Optional.empty(), Optional.empty(),
                    Optional.empty(), Optional.empty(), Optional.empty(),
                    PrivacyMode.HASHED,
                    Optional.ofNullable(redactionKeyId),
                    Optional.empty(),
                    1,
                    new NostrEventMetadata(
                            Optional.empty(), 9079,
                            Optional.empty(), Optional.empty(),
                            Instant.ofEpochSecond(transitionAt.getEpochSecond())));
            // Kept inside the try, so a runtime exception from the publisher becomes a warning
            // instead of failing the mint.
            publisher.publish(event);
        } catch (RuntimeException e) {
            // The quote id is logged through QuoteRef.of, and the exception text goes through
            // QuoteRef.redact with the quote id before it is logged.
            safeWarn(
                    "[nostr][trace] mint publish failed quote_ref={} unit={} amount={} cause={}",
                    QuoteRef.of(quoteId), unit, amount, QuoteRef.redact(e.toString(), quoteId));
        }
    }

    /**
     * Record a successful swap. Fires only when {@code inputs} non-empty
     * AND {@code outputs} non-empty. {@code feeAmount} may be zero.
     */
    public void recordSwap(
            List<ProofRef> inputs, List<ProofRef> outputs,
            long feeAmount, String unit, String customerPubkeyHex) {
        if (publisher == null) return;
        try {
            // Null and empty are treated alike: a warning is logged and no event is built or
            // published.
            if (inputs == null || inputs.isEmpty()) {
                safeWarn("[nostr][trace] swap publish skipped — inputs is empty (B1 would fail)");
                return;
            }
            if (outputs == null || outputs.isEmpty()) {
                safeWarn("[nostr][trace] swap publish skipped — outputs is empty (B1 would fail)");
                return;
            }
            // Gathers each input's y() in list order. swapKey derives the operation key from these
            // values alone, so outputs and fee play no part in the id.
            List<String> inputYs = new ArrayList<>(inputs.size());
            for (ProofRef in : inputs) inputYs.add(in.y());
            String operationId = idRegistry.resolve(
                    "swap", WalletOperationIdKeys.swapKey(inputYs));
            Instant transitionAt = Instant.now();
            // For a swap, the fee is placed in its Optional slot even when it is zero, so zero is
            // published explicitly rather than left empty.
            TransactionEvent event = new TransactionEvent(
                    Optional.empty(),
                    operationId,
                    OperationKind.SWAP,
                    mintUrl,
                    unit,
                    transitionAt,
                    Instant.ofEpochSecond(transitionAt.getEpochSecond()),
                    producerPubkeyHex,
                    pseudonymize(customerPubkeyHex),
                    inputs,
                    outputs,
                    List.of(),
                    Optional.empty(), Optional.empty(), Optional.empty(),
                    Optional.empty(), Optional.empty(), Optional.empty(),
                    Optional.of(feeAmount),
                    Optional.empty(), Optional.empty(), Optional.empty(),
                    PrivacyMode.HASHED,
                    Optional.ofNullable(redactionKeyId),
                    Optional.empty(),
                    1,
                    new NostrEventMetadata(
                            Optional.empty(), 9079,
                            Optional.empty(), Optional.empty(),
                            Instant.ofEpochSecond(transitionAt.getEpochSecond())));
            publisher.publish(event);
        } catch (RuntimeException e) {
            // Only the list sizes, or "null", are logged, never the proof references themselves.
            safeWarn(
                    "[nostr][trace] swap publish failed inputs={} outputs={} fee={} unit={} cause={}",
                    inputs == null ? "null" : inputs.size(),
                    outputs == null ? "null" : outputs.size(),
                    feeAmount, unit, e.toString());
        }
    }

    /**
     * Record a successful melt. Fires only when {@code inputs} non-empty
     * and {@code quoteId} non-blank; {@code outputs} may be null or empty,
     * otherwise every output is marked as change.
     */
    public void recordMelt(
            String quoteId, String unit, long lightningAmount,
            long feeAmount, List<ProofRef> inputs, List<ProofRef> outputs,
            String customerPubkeyHex) {
        if (publisher == null) return;
        try {
            // A melt must spend something, so an event with no inputs is skipped before any id is
            // resolved.
            if (inputs == null || inputs.isEmpty()) {
                safeWarn("[nostr][trace] melt publish skipped — inputs is empty (B2 requires ≥1 input)");
                return;
            }
            // The quote id feeds both the operation key and the LightningRef, so a blank id skips
            // the event rather than publishing one with an empty reference.
            if (quoteId == null || quoteId.isBlank()) {
                safeWarn("[nostr][trace] melt publish skipped — quoteId is blank (FR-008)");
                return;
            }
            // Null outputs become an empty list, so the event never receives null for its outputs.
            List<ProofRef> outs = outputs == null ? List.of() : outputs;
            String operationId = idRegistry.resolve(
                    "melt", WalletOperationIdKeys.meltKey(quoteId));
            Instant transitionAt = Instant.now();
            // Builds one CHANGE role per output, so roles and outputs always have equal length.
            // For example, three outputs give [CHANGE, CHANGE, CHANGE], and none gives an empty
            // list.
            List<OutputRole> outputRoles;
            if (outs.isEmpty()) {
                outputRoles = List.of();
            } else {
                outputRoles = new ArrayList<>(outs.size());
                for (int i = 0; i < outs.size(); i++) {
                    outputRoles.add(OutputRole.CHANGE);
                }
            }
            TransactionEvent event = new TransactionEvent(
                    Optional.empty(),
                    operationId,
                    OperationKind.MELT,
                    mintUrl,
                    unit,
                    transitionAt,
                    Instant.ofEpochSecond(transitionAt.getEpochSecond()),
                    producerPubkeyHex,
                    pseudonymize(customerPubkeyHex),
                    inputs,
                    outs,
                    outputRoles,
                    Optional.of(new LightningRef(
                            quoteId, mintUrl,
                            Optional.empty(), Optional.empty(),
                            Optional.of(lightningAmount), Optional.empty(),
                            OperationKind.MELT_QUOTE_REQUESTED, false)),
                    Optional.empty(), Optional.empty(), Optional.empty(),
                    Optional.empty(), Optional.empty(), Optional.of(feeAmount),
                    Optional.empty(), Optional.empty(), Optional.empty(),
                    PrivacyMode.HASHED,
                    Optional.ofNullable(redactionKeyId),
                    Optional.empty(),
                    1,
                    new NostrEventMetadata(
                            Optional.empty(), 9079,
                            Optional.empty(), Optional.empty(),
                            Instant.ofEpochSecond(transitionAt.getEpochSecond())));
            // Publishing inside the try means a publisher failure leaves the completed melt
            // untouched.
            publisher.publish(event);
        } catch (RuntimeException e) {
            // Sizes are computed from the original outputs argument, so a null list logs "null"
            // rather than the 0 of the normalized list.
            safeWarn(
                    "[nostr][trace] melt publish failed quoteId={} unit={} lightningAmount={} fee={} "
                            + "inputs={} outputs={} cause={}",
                    quoteId, unit, lightningAmount, feeAmount,
                    inputs == null ? "null" : inputs.size(),
                    outputs == null ? "null" : outputs.size(),
                    e.toString());
        }
    }

    /**
     * Record a melt refund. Fires only when {@code refundOutputs} non-empty
     * AND {@code quoteId} non-blank. The {@code MELT_QUOTE_REQUESTED}
     * LightningRef carries its boolean flag set to true.
     */
    public void recordMeltRefund(
            String quoteId, String unit, long lightningAmount,
            List<ProofRef> refundOutputs, String customerPubkeyHex) {
        // Same disabled-producer shortcut as the other record methods.
        if (publisher == null) return;
        try {
            // A refund only returns proofs, so outputs are required while the event's inputs are
            // always an empty list.
            if (refundOutputs == null || refundOutputs.isEmpty()) {
                safeWarn("[nostr][trace] melt_refund publish skipped — outputs is empty (B3 requires ≥1 output)");
                return;
            }
            if (quoteId == null || quoteId.isBlank()) {
                safeWarn("[nostr][trace] melt_refund publish skipped — quoteId is blank (FR-008)");
                return;
            }
            // Resolved under kind "melt_refund" with meltRefundKey, separately from the melt kind
            // and key used for the same quote.
            String operationId = idRegistry.resolve(
                    "melt_refund", WalletOperationIdKeys.meltRefundKey(quoteId));
            Instant transitionAt = Instant.now();
            // This event differs from the melt event in its kind, its empty inputs and roles, the
            // absence of a fee, and the final LightningRef flag set to true.
            TransactionEvent event = new TransactionEvent(
                    Optional.empty(),
                    operationId,
                    OperationKind.MELT_REFUND,
                    mintUrl,
                    unit,
                    transitionAt,
                    Instant.ofEpochSecond(transitionAt.getEpochSecond()),
                    producerPubkeyHex,
                    pseudonymize(customerPubkeyHex),
                    List.of(),
                    refundOutputs,
                    List.of(),
                    Optional.of(new LightningRef(
                            quoteId, mintUrl,
                            Optional.empty(), Optional.empty(),
                            Optional.of(lightningAmount), Optional.empty(),
                            OperationKind.MELT_QUOTE_REQUESTED, true)),
                    Optional.empty(), Optional.empty(), Optional.empty(),
                    Optional.empty(), Optional.empty(), Optional.empty(),
                    Optional.empty(), Optional.empty(), Optional.empty(),
                    PrivacyMode.HASHED,
                    Optional.ofNullable(redactionKeyId),
                    Optional.empty(),
                    1,
                    new NostrEventMetadata(
                            Optional.empty(), 9079,
                            Optional.empty(), Optional.empty(),
                            Instant.ofEpochSecond(transitionAt.getEpochSecond())));
            publisher.publish(event);
        } catch (RuntimeException e) {
            // Logs the raw quote id with the refund amount and the output count, or "null" when
            // the list was null.
            safeWarn(
                    "[nostr][trace] melt_refund publish failed quoteId={} unit={} lightningAmount={} outputs={} cause={}",
                    quoteId, unit, lightningAmount,
                    refundOutputs == null ? "null" : refundOutputs.size(),
                    e.toString());
        }
    }

    /**
     * Returns empty in three cases: no customer key (silently), no redaction key (with a warning),
     * or an HMAC failure (with a warning). In every case the event's initiator field is omitted
     * and never falls back to the raw key.
     */
    private Optional<String> pseudonymize(String customerPubkeyHex) {
        if (customerPubkeyHex == null || customerPubkeyHex.isBlank()) {
            return Optional.empty();
        }
        if (redactionKeyHex == null || redactionKeyHex.isBlank()) {
            safeWarn("[nostr][trace] customer pubkey supplied but redactionKeyHex missing — "
                    + "omitting initiatorPubkey (FR-026a fallback)");
            return Optional.empty();
        }
        try {
            // parseHex throws IllegalArgumentException on odd length or non-hex characters; the
            // multi-catch below turns that into a warning and an empty result.
            byte[] keyBytes = HEX.parseHex(redactionKeyHex);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
            // Lowercasing with Locale.ROOT makes the digest independent of hex case and of the
            // default locale, so "ABCD" and "abcd" map to the same pseudonym.
            byte[] out = mac.doFinal(customerPubkeyHex.toLowerCase(Locale.ROOT)
                    .getBytes(StandardCharsets.UTF_8));
            // HMAC-SHA256 yields 32 bytes, which format as 64 lowercase hex characters.
            return Optional.of(HEX.formatHex(out));
        } catch (RuntimeException | GeneralSecurityException e) {
            safeWarn("[nostr][trace] HMAC pseudonymization failed — omitting initiatorPubkey: {}", e.toString());
            return Optional.empty();
        }
    }
}
