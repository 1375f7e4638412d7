package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * NUT-00 BlindedMessage {@code {"amount", "id", "B_"}}: an output the wallet asks the mint to
 * sign.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlindedMessage {

    /**
     * Should be an amount the named keyset has a key for.
     */
    @JsonProperty("amount")
    private int amount;

    /**
     * The keyset whose key for this amount signs the output.
     */
    @JsonProperty("id")
    private KeysetId keySetId;

    /** B_ = Y + r·G, compressed point. */
    @JsonProperty("B_")
    private PublicKey blindedMessage;
}
