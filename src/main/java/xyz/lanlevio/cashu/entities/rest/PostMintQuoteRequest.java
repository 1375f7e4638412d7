/*
 * Re-exports the nut04 mint-quote request here; the amount and unit constructor forwards to the
 * superclass unchanged.
 */
package xyz.lanlevio.cashu.entities.rest;

public class PostMintQuoteRequest extends xyz.lanlevio.cashu.entities.rest.nut04.PostMintQuoteRequest {
    public PostMintQuoteRequest() {
        super();
    }

    public PostMintQuoteRequest(int amount, String unit) {
        super(amount, unit);
    }
}
