package xyz.lanlevio.cashu.entities.rest.nut07;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * NUT-07 check state response: one entry per requested {@code Y}, in request order.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostCheckStateResponse {

    @JsonProperty("states")
    private List<ProofState> states;

    /**
     * The state of one proof: {@code UNSPENT}, {@code PENDING} or {@code SPENT}, with the witness
     * the mint saw when it was spent.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ProofState {

        @JsonProperty("Y")
        private String y;

        @JsonProperty("state")
        private String state;

        @JsonProperty("witness")
        private String witness;
    }
}
