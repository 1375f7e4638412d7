package xyz.lanlevio.cashu.entities.rest.nut04;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.Secret;

/**
 * NUT-04 mint request, {@code POST /v1/mint/{method}}.
 *
 * <p>Only the quote id and the outputs go on the wire; the secrets and blinding factors the
 * outputs were built from stay with the wallet for unblinding.</p>
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostMintRequest<T extends Secret> {

    @JsonProperty("quote")
    private String quoteId;

    @JsonProperty("outputs")
    private List<BlindedMessage> blindedMessages;

    @JsonIgnore
    private List<T> secrets;

    @JsonIgnore
    private List<byte[]> blindingFactors;

    public PostMintRequest(String quoteId, List<BlindedMessage> blindedMessages,
                           List<T> secrets, List<byte[]> blindingFactors) {
        this.quoteId = quoteId;
        this.blindedMessages = blindedMessages;
        this.secrets = secrets;
        this.blindingFactors = blindingFactors;
    }
}
