/*
 * Re-exports the nut05 melt-quote request here, passing both constructors to the superclass
 * unchanged.
 */
package xyz.lanlevio.cashu.entities.rest;

public class PostMeltQuoteRequest extends xyz.lanlevio.cashu.entities.rest.nut05.PostMeltQuoteRequest {
    public PostMeltQuoteRequest() {
        super();
    }

    public PostMeltQuoteRequest(String request) {
        super(request);
    }
}
