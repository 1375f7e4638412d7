package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * NUT-02 keyset entry {@code {"id", "unit", "active", "input_fee_ppk"}} as listed by
 * {@code GET /v1/keysets}. A missing input_fee_ppk means no fee.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActiveKeySet {

    @JsonProperty("id")
    private String id;

    @JsonProperty("unit")
    private String unit;

    @JsonProperty("active")
    private boolean active;

    /**
     * A missing input_fee_ppk leaves this at 0, which is read as no fee.
     */
    @JsonProperty("input_fee_ppk")
    private int inputFeePpk;
}
