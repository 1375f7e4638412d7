package xyz.lanlevio.cashu.entities.rest.nut09;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import xyz.lanlevio.cashu.common.BlindSignature;
import xyz.lanlevio.cashu.common.BlindedMessage;

/**
 * NUT-09 restore response: the subset of the requested outputs the mint has signed, and the
 * signature of each at the same index. Older mints name the signatures {@code promises}.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostRestoreResponse {

    /**
     * This can be shorter than the request. Pair each signature with this list, not with the
     * request's outputs.
     */
    @JsonProperty("outputs")
    private List<BlindedMessage> blindedMessages;

    /**
     * "promises" is accepted only when reading. Writing always uses "signatures".
     */
    @JsonProperty("signatures")
    @JsonAlias("promises")
    private List<BlindSignature> blindSignatures;
}
