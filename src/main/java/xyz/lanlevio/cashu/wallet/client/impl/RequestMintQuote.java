/*
 * Describes a POST asking for a mint quote under one payment method, with the quote request as the
 * JSON body and PostMintQuoteResponse as the answer.
 */
package xyz.lanlevio.cashu.wallet.client.impl;

import java.util.Locale;

import lombok.NonNull;

import xyz.lanlevio.cashu.common.PaymentMethod;
import xyz.lanlevio.cashu.entities.annotation.Nut;
import xyz.lanlevio.cashu.entities.rest.PostMintQuoteRequest;
import xyz.lanlevio.cashu.entities.rest.PostMintQuoteResponse;
import xyz.lanlevio.cashu.wallet.client.AbstractRequestBase;

/**
 * Request for a mint quote (NUT-04), POST /mint/quote/{method}.
 */
@Nut(value = 4)
public class RequestMintQuote extends AbstractRequestBase<PostMintQuoteResponse, PostMintQuoteRequest> {

    public RequestMintQuote(@NonNull String baseUrl, @NonNull PaymentMethod paymentMethod,
                            @NonNull PostMintQuoteRequest postMintQuoteRequest) {
        super(baseUrl, "/mint/quote/" + paymentMethod.name().toLowerCase(Locale.ROOT), "POST", postMintQuoteRequest,
                PostMintQuoteResponse.class);
    }

}
