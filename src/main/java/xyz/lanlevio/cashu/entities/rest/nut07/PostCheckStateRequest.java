package xyz.lanlevio.cashu.entities.rest.nut07;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import xyz.lanlevio.cashu.common.HashToCurveSecret;

/**
 * NUT-07 check state request, {@code POST /v1/checkstate}: the points {@code Y = hash_to_curve(secret)}
 * of the proofs to look up.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostCheckStateRequest {

    @JsonProperty("Ys")
    private List<HashToCurveSecret> ys;

    public PostCheckStateRequest(List<HashToCurveSecret> ys) {
        this.ys = ys;
    }
}
