package xyz.lanlevio.cashu.entities.rest.nut05;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * NUT-05 melt quote request, {@code POST /v1/melt/quote/{method}}: the payment request to pay.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostMeltQuoteRequest {

    @JsonProperty("request")
    private String request;

    public PostMeltQuoteRequest(String request) {
        this.request = request;
    }
}
