package xyz.lanlevio.cashu.entities.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import xyz.lanlevio.cashu.common.KeySet;

/**
 * NUT-01 keys, {@code GET /v1/keys} or {@code GET /v1/keys/{keyset_id}}: keysets with their public
 * key per amount.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetKeySetsResponse {

    /**
     * Jackson reads and writes this list under "keysets", whatever the Java field is named.
     */
    @JsonProperty("keysets")
    private List<KeySet> keySets;
}
