/*
 * Holds the amount and unit a wallet asks a mint to quote for minting, written by Jackson as the
 * JSON fields amount and unit, with unknown fields ignored on reading.
 */
package xyz.lanlevio.cashu.entities.rest.nut04;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * NUT-04 mint quote request, {@code POST /v1/mint/quote/{method}}.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostMintQuoteRequest {

    /**
     * A primitive int, so a body without amount reads as 0, not null.
     */
    @JsonProperty("amount")
    private int amount;

    @JsonProperty("unit")
    private String unit;

    public PostMintQuoteRequest(int amount, String unit) {
        this.amount = amount;
        this.unit = unit;
    }
}
