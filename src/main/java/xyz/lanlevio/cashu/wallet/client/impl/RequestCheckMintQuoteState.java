/*
 * Describes a bodiless GET of one mint quote's state, read into the same PostMintQuoteResponse
 * type that the mint quote request returns.
 */
package xyz.lanlevio.cashu.wallet.client.impl;

import java.nio.charset.StandardCharsets;

import lombok.NonNull;

import org.springframework.web.util.UriUtils;

import xyz.lanlevio.cashu.entities.annotation.Nut;
import xyz.lanlevio.cashu.entities.rest.PostMintQuoteResponse;
import xyz.lanlevio.cashu.wallet.client.AbstractRequestBase;

/**
 * Request for the state of a mint quote (NUT-04), GET /mint/quote/{method}/{quote_id}.
 */
@Nut(value = 4)
public class RequestCheckMintQuoteState extends AbstractRequestBase<PostMintQuoteResponse, Void> {

    public RequestCheckMintQuoteState(@NonNull String baseUrl, @NonNull String quoteId, @NonNull String method) {
        // Only the quote ID is percent-encoded as a path segment, so an ID a/b becomes a%2Fb and
        // stays one segment; method is inserted unchanged and must already be valid in a path.
        super(baseUrl, "/mint/quote/" + method + "/" + UriUtils.encodePathSegment(quoteId, StandardCharsets.UTF_8),
                "GET", null, PostMintQuoteResponse.class);
    }

}
