package xyz.lanlevio.cashu.entities.rest.nut05;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import xyz.lanlevio.cashu.common.BlindSignature;

/**
 * NUT-05 melt response. Mints report the outcome in {@code state} ({@code UNPAID},
 * {@code PENDING}, {@code PAID}); older mints send the boolean {@code paid} instead.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PostMeltResponse {

    @JsonProperty("paid")
    private Boolean paid;

    @JsonProperty("state")
    private String state;

    @JsonProperty("payment_preimage")
    private String paymentPreimage;

    /** NUT-08 signatures on the request's blank outputs, in their order: the returned fee. */
    @JsonProperty("change")
    private List<BlindSignature> change;

    public PostMeltResponse(boolean paid, String paymentPreimage) {
        this.paid = paid;
        this.paymentPreimage = paymentPreimage;
    }

    /**
     * Whether the payment went through: state {@code PAID} when the mint sends a state, otherwise
     * its {@code paid} flag.
     */
    @JsonIgnore
    public boolean isPaid() {
        if (state != null) {
            return "PAID".equalsIgnoreCase(state);
        }
        return Boolean.TRUE.equals(paid);
    }
}
