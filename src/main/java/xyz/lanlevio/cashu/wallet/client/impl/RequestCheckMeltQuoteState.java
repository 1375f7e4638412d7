/*
 * Describes a bodiless GET of one melt quote's state, read into the same PostMeltQuoteResponse
 * type that the melt quote request returns.
 */
package xyz.lanlevio.cashu.wallet.client.impl;

import java.nio.charset.StandardCharsets;

import lombok.NonNull;

import org.springframework.web.util.UriUtils;

import xyz.lanlevio.cashu.entities.annotation.Nut;
import xyz.lanlevio.cashu.entities.rest.PostMeltQuoteResponse;
import xyz.lanlevio.cashu.wallet.client.AbstractRequestBase;

/**
 * Request for the state of a melt quote (NUT-05), GET /melt/quote/{method}/{quote_id}.
 */
@Nut(value = 5)
public class RequestCheckMeltQuoteState extends AbstractRequestBase<PostMeltQuoteResponse, Void> {

    public RequestCheckMeltQuoteState(@NonNull String baseUrl, @NonNull String quoteId, @NonNull String method) {
        // Only the quote ID is percent-encoded as a path segment, so an ID a/b becomes a%2Fb and
        // stays one segment; method is inserted unchanged and must already be valid in a path.
        super(baseUrl, "/melt/quote/" + method + "/" + UriUtils.encodePathSegment(quoteId, StandardCharsets.UTF_8),
                "GET", null, PostMeltQuoteResponse.class);
    }

}
