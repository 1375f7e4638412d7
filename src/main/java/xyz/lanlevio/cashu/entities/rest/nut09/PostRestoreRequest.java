package xyz.lanlevio.cashu.entities.rest.nut09;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import xyz.lanlevio.cashu.common.BlindedMessage;

/**
 * NUT-09 restore request, {@code POST /v1/restore}: blinded messages the wallet may have had
 * signed before.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostRestoreRequest {

    /**
     * Sent under "outputs", like the outputs of mint and swap.
     */
    @JsonProperty("outputs")
    private List<BlindedMessage> blindedMessages;

    /**
     * The list is kept by reference, not copied.
     */
    public PostRestoreRequest(List<BlindedMessage> blindedMessages) {
        this.blindedMessages = blindedMessages;
    }
}
