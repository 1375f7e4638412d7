package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * NUT-00 Proof {@code {"amount", "id", "secret", "C", "witness", "dleq"}}: an unblinded mint
 * signature C = k·hash_to_curve(secret) on a secret, as spent in swap and melt requests.
 *
 * @param <T> the kind of secret
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Proof<T extends Secret> {

    @JsonProperty("amount")
    private int amount;

    /**
     * A plain String, not KeysetId, so the id is not validated when a proof is read.
     */
    @JsonProperty("id")
    private String keySetId;

    @JsonProperty("secret")
    private T secret;

    /**
     * C = k·Y, where Y is hash_to_curve of the secret's bytes.
     */
    @JsonProperty("C")
    private Signature unblindedSignature;

    /** NUT-11 witness, for proofs whose secret is locked. */
    @JsonProperty("witness")
    private Witness witness;

    /** NUT-12 DLEQ proof including the blinding factor r. */
    @JsonProperty("dleq")
    private DLEQProof dleq;
}
