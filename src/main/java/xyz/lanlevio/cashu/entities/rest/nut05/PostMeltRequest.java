package xyz.lanlevio.cashu.entities.rest.nut05;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.Secret;

/**
 * NUT-05 melt request, {@code POST /v1/melt/{method}}: the quote to settle and the proofs that pay
 * for it.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostMeltRequest<T extends Secret> {

    @JsonProperty("quote")
    private String quoteId;

    @JsonProperty("inputs")
    private List<Proof<T>> proofs;

    /** NUT-08 blank outputs for the unused fee reserve; left out when there are none. */
    @JsonProperty("outputs")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<BlindedMessage> outputs;

    public PostMeltRequest(String quoteId, List<Proof<T>> proofs) {
        this.quoteId = quoteId;
        this.proofs = proofs;
    }
}
