package xyz.lanlevio.cashu.entities.rest.nut03;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.Secret;

/**
 * NUT-03 swap request, {@code POST /v1/swap}: the proofs spent as inputs and the blinded
 * messages the mint signs as outputs.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostSwapRequest<T extends Secret> {

    @JsonProperty("inputs")
    private List<Proof<T>> proofs;

    @JsonProperty("outputs")
    private List<BlindedMessage> blindedMessages;

    public PostSwapRequest(List<Proof<T>> proofs, List<BlindedMessage> blindedMessages) {
        this.proofs = proofs;
        this.blindedMessages = blindedMessages;
    }
}
