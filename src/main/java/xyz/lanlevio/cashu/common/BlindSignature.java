package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * NUT-00 BlindSignature {@code {"amount", "id", "C_", "dleq"}}: the mint's signature C_ = k·B_ on
 * a blinded message, with an optional NUT-12 DLEQ proof.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlindSignature {

    @JsonProperty("amount")
    private int amount;

    /**
     * A malformed id makes KeysetId.fromString throw, so the whole signature fails to deserialize.
     */
    @JsonProperty("id")
    private KeysetId keySetId;

    /**
     * Still blinded; unblinding with the blinding factor r gives the proof's C.
     */
    @JsonProperty("C_")
    private Signature blindedSignature;

    @JsonProperty("dleq")
    private DLEQProof dleq;

    /** Whether the mint attached a DLEQ proof. */
    public boolean hasDLEQProof() {
        return dleq != null;
    }
}
