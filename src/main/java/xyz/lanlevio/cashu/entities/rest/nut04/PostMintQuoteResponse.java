package xyz.lanlevio.cashu.entities.rest.nut04;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * NUT-04 mint quote, as returned by {@code POST /v1/mint/quote/{method}} and
 * {@code GET /v1/mint/quote/{method}/{quote}}.
 *
 * <p>Mints report the quote's progress in {@code state} ({@code UNPAID}, {@code PAID},
 * {@code ISSUED}); older mints send the boolean {@code paid} instead.</p>
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PostMintQuoteResponse {

    @JsonProperty("quote")
    private String quoteId;

    @JsonProperty("request")
    private String request;

    @JsonProperty("paid")
    private Boolean paid;

    @JsonProperty("state")
    private String state;

    @JsonProperty("expiry")
    private Integer expiry;

    public PostMintQuoteResponse(String quoteId, String request, boolean paid, int expiry) {
        this.quoteId = quoteId;
        this.request = request;
        this.paid = paid;
        this.expiry = expiry;
    }

    /**
     * Whether the quote's request has been paid: {@code PAID} or {@code ISSUED} when the mint
     * sends a state, otherwise its {@code paid} flag.
     */
    @JsonIgnore
    public boolean isPaid() {
        if (state != null) {
            return "PAID".equalsIgnoreCase(state) || "ISSUED".equalsIgnoreCase(state);
        }
        return Boolean.TRUE.equals(paid);
    }
}
