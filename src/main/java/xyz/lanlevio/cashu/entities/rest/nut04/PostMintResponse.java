package xyz.lanlevio.cashu.entities.rest.nut04;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import xyz.lanlevio.cashu.common.BlindSignature;

/**
 * NUT-04 mint response: one blind signature per output, in the order of the request's outputs.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostMintResponse {

    @JsonProperty("signatures")
    private List<BlindSignature> blindSignatures;

    public PostMintResponse(List<BlindSignature> blindSignatures) {
        this.blindSignatures = blindSignatures;
    }
}
