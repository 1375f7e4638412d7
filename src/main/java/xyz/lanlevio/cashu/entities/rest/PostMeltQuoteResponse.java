package xyz.lanlevio.cashu.entities.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * NUT-05 melt quote, as returned by {@code POST /v1/melt/quote/{method}} and
 * {@code GET /v1/melt/quote/{method}/{quote}}.
 *
 * <p>Mints report the quote's progress in {@code state} ({@code UNPAID}, {@code PENDING},
 * {@code PAID}); older mints send the boolean {@code paid} instead.</p>
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PostMeltQuoteResponse {

    @JsonProperty("quote")
    private String quoteId;

    /**
     * A primitive long, so a response without amount reads as 0.
     */
    @JsonProperty("amount")
    private long amount;

    /**
     * Boxed fields stay null when absent, and NON_NULL leaves them out when written.
     */
    @JsonProperty("fee_reserve")
    private Long feeReserve;

    @JsonProperty("paid")
    private Boolean paid;

    @JsonProperty("state")
    private String state;

    @JsonProperty("expiry")
    private Integer expiry;

    /**
     * Whether the quote has been paid: state {@code PAID} when the mint sends a state, otherwise
     * its {@code paid} flag.
     */
    @JsonIgnore
    public boolean isPaid() {
        // When the mint sends state, it decides the result even if paid is also present. Case is
        // ignored, and PENDING counts as not paid.
        if (state != null) {
            return "PAID".equalsIgnoreCase(state);
        }
        // A missing paid flag counts as unpaid.
        return Boolean.TRUE.equals(paid);
    }
}
