package xyz.lanlevio.cashu.ledger.trace.core;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * One traced state transition of a Cashu operation (mint, swap, melt, melt refund).
 *
 * @param id                 trace event id, once assigned
 * @param operationId        id shared by all events of one operation
 * @param kind               operation kind
 * @param mintUrl            mint the operation ran against
 * @param unit               currency unit
 * @param transitionAt       when the transition happened
 * @param createdAt          {@code transitionAt} truncated to whole seconds
 * @param producerPubkey     public key (hex) of the producer
 * @param initiatorPubkey    pseudonymized initiator key (see {@link PrivacyMode})
 * @param inputs             spent proofs
 * @param outputs            created proofs
 * @param outputRoles        role of each output (same order), or empty
 * @param lightning          Lightning quote behind the operation
 * @param parentOperationId  operation this one follows from
 * @param tokenHash          hash of the token the proofs travelled in
 * @param counterpartyPubkey pseudonymized counterparty key
 * @param inputAmount        sum of the inputs
 * @param outputAmount       sum of the outputs
 * @param feeAmount          fee paid to the mint (swap input fee or melt fee)
 * @param memo               free-text note
 * @param errorCode          error code of a failed transition
 * @param errorMessage       error message of a failed transition
 * @param privacyMode        how identifiers are carried
 * @param redactionKeyId     id of the key used for pseudonyms
 * @param signature          producer signature over the event
 * @param schemaVersion      event schema version
 * @param nostr              Nostr envelope
 */
public record TransactionEvent(
        Optional<String> id,
        String operationId,
        OperationKind kind,
        String mintUrl,
        String unit,
        Instant transitionAt,
        Instant createdAt,
        String producerPubkey,
        Optional<String> initiatorPubkey,
        List<ProofRef> inputs,
        List<ProofRef> outputs,
        List<OutputRole> outputRoles,
        Optional<LightningRef> lightning,
        Optional<String> parentOperationId,
        Optional<String> tokenHash,
        Optional<String> counterpartyPubkey,
        Optional<Long> inputAmount,
        Optional<Long> outputAmount,
        Optional<Long> feeAmount,
        Optional<String> memo,
        Optional<String> errorCode,
        Optional<String> errorMessage,
        PrivacyMode privacyMode,
        Optional<String> redactionKeyId,
        Optional<String> signature,
        int schemaVersion,
        NostrEventMetadata nostr) {
}
