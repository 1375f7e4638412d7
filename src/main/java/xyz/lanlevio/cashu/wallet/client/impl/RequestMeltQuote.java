/*
 * Describes a POST asking for a melt quote under one payment method, with the quote request as the
 * JSON body and PostMeltQuoteResponse as the answer.
 */
package xyz.lanlevio.cashu.wallet.client.impl;

import java.util.Locale;

import lombok.NonNull;

import xyz.lanlevio.cashu.common.PaymentMethod;
import xyz.lanlevio.cashu.entities.annotation.Nut;
import xyz.lanlevio.cashu.entities.rest.PostMeltQuoteRequest;
import xyz.lanlevio.cashu.entities.rest.PostMeltQuoteResponse;
import xyz.lanlevio.cashu.wallet.client.AbstractRequestBase;

/**
 * Request for a melt quote (NUT-05), POST /melt/quote/{method}.
 */
@Nut(value = 5)
public class RequestMeltQuote extends AbstractRequestBase<PostMeltQuoteResponse, PostMeltQuoteRequest> {

    public RequestMeltQuote(@NonNull String baseUrl, @NonNull PaymentMethod paymentMethod,
                            @NonNull PostMeltQuoteRequest postMeltQuoteRequest) {
        super(baseUrl, "/melt/quote/" + paymentMethod.name().toLowerCase(Locale.ROOT), "POST", postMeltQuoteRequest,
                PostMeltQuoteResponse.class);
    }

}
