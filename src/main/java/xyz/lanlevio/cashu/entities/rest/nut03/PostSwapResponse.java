package xyz.lanlevio.cashu.entities.rest.nut03;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import xyz.lanlevio.cashu.common.BlindSignature;

/**
 * NUT-03 swap response: one blind signature per output, in the order of the request's outputs.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostSwapResponse {

    @JsonProperty("signatures")
    private List<BlindSignature> blindSignatures;

    public PostSwapResponse(List<BlindSignature> blindSignatures) {
        this.blindSignatures = blindSignatures;
    }
}
