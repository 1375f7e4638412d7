package xyz.lanlevio.wallet.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.List;

import xyz.lanlevio.wallet.core.proof.ProofRecord;

/**
 * The durable record of one merge operation.
 *
 * <p>Everything needed to finish the merge is in here: the reservation the inputs were put under, the inputs in
 * full (including their secrets), the outputs, and the fee.
 */
record MergePlan(
        String reservationId,
        String mintUrl,
        String unit,
        String keysetId,
        List<Input> inputs,
        List<Output> outputs,
        long inputFee) {

    private static final ObjectMapper JSON = new ObjectMapper();

    MergePlan {
        // Copied so the plan cannot change after it is built; List.copyOf also rejects null lists
        // and null elements.
        inputs = List.copyOf(inputs);
        outputs = List.copyOf(outputs);
    }

    /**
     * An input proof in a form the journal can hold.
     */
    record Input(long id, int amount, String keysetId, String secret, String cHex) {

        static Input of(ProofRecord proof) {
            return new Input(proof.id(), proof.amount(), proof.keysetId(),
                    new String(proof.secret(), StandardCharsets.UTF_8), proof.cHex());
        }

        ProofRecord toProofRecord(String mintUrl, String unit) {
            // The secret goes through UTF-8 both ways; this keeps it whole only when the stored
            // bytes are valid UTF-8.
            return new ProofRecord(id, mintUrl, unit, amount, cHex, secret.getBytes(StandardCharsets.UTF_8), keysetId);
        }

        @Override
        public String toString() {
            // Leaves out secret and cHex so inputs can be logged without exposing them.
            return "Input[id=" + id + ", amount=" + amount + "]";
        }
    }

    /**
     * One output: its denomination, its blinded message, its secret, and its blinding factor.
     */
    record Output(int amount, String blindedMessage, String secret, String blindingFactor) {
        @Override
        public String toString() {
            return "Output[amount=" + amount + "]";
        }
    }

    /** The input ids. */
    List<Long> inputIds() {
        return inputs.stream().map(Input::id).toList();
    }

    /** The inputs as proof records. */
    List<ProofRecord> inputRecords() {
        return inputs.stream().map(input -> input.toProofRecord(mintUrl, unit)).toList();
    }

    /** What the inputs add up to. */
    long inputTotal() {
        return inputs.stream().mapToLong(Input::amount).sum();
    }

    /** What the outputs add up to — the inputs less the input fee. */
    long outputTotal() {
        // Example: inputs of 8 and 4 with an inputFee of 1 give an output total of 11.
        return inputTotal() - inputFee;
    }

    /** A plan without its secrets — enough to say what a proposal would do, and nothing more. */
    @Override
    public String toString() {
        // Shows counts and value only, never the secrets the plan carries.
        return "MergePlan[reservationId=" + reservationId + ", inputs=" + inputs.size()
                + ", outputs=" + outputs.size() + ", value=" + inputTotal() + "]";
    }

    String toJson() {
        try {
            // Written by Jackson through the record accessors; derived methods such as inputTotal
            // are not record components, so they are not read back by fromJson.
            return JSON.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("a merge plan could not be written", e);
        }
    }

    static MergePlan fromJson(String json) {
        try {
            return JSON.readValue(json, MergePlan.class);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("a journaled merge plan could not be read", e);
        }
    }
}
