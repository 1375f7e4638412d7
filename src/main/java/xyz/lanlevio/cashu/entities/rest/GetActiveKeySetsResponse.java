package xyz.lanlevio.cashu.entities.rest;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import xyz.lanlevio.cashu.common.ActiveKeySet;

/**
 * NUT-02 keyset list, {@code GET /v1/keysets}: every keyset of the mint with its unit, active flag
 * and input fee.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetActiveKeySetsResponse {

    /**
     * Written as "keysets". On input, "activeKeySets" is also accepted.
     */
    @JsonProperty("keysets")
    @JsonAlias("activeKeySets")
    private List<ActiveKeySet> activeKeySets;
}
