/*
 * Re-exports the nut04 mint-quote response here; the four-argument constructor hands the quote id,
 * request, paid flag and expiry to the superclass.
 */
package xyz.lanlevio.cashu.entities.rest;

public class PostMintQuoteResponse extends xyz.lanlevio.cashu.entities.rest.nut04.PostMintQuoteResponse {
    public PostMintQuoteResponse() {
        super();
    }

    public PostMintQuoteResponse(String quoteId, String request, boolean paid, int expiry) {
        super(quoteId, request, paid, expiry);
    }
}
