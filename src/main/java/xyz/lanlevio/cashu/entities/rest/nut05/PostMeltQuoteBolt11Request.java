package xyz.lanlevio.cashu.entities.rest.nut05;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * NUT-05 melt quote request for the bolt11 method: the invoice and the unit to pay it in.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PostMeltQuoteBolt11Request extends PostMeltQuoteRequest {

    @JsonProperty("unit")
    private String unit;

    public PostMeltQuoteBolt11Request(String request) {
        super(request);
    }

    public PostMeltQuoteBolt11Request(String request, String unit) {
        super(request);
        this.unit = unit;
    }
}
