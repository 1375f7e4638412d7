package xyz.lanlevio.cashu.common.nut12;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * NUT-12 DLEQ proof {@code {"e", "s", "r"}}, each a hex-encoded 32-byte scalar. A mint's blind
 * signature carries e and s; a proof handed to another user also carries the blinding factor r.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DLEQProof {

    /**
     * e and s come from the mint's blind signature.
     */
    @JsonProperty("e")
    private String e;

    @JsonProperty("s")
    private String s;

    /** The blinding factor, present only on proofs passed on to a receiver. */
    @JsonProperty("r")
    private String r;

    public DLEQProof(String e, String s) {
        // Leaves r null, so it is omitted from the JSON; this is the form a blind signature
        // carries.
        this(e, s, null);
    }
}
