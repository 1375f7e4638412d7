/*
 * Re-exports the nut05 BOLT11 melt-quote request here; each of its three constructors passes its
 * arguments straight to the superclass and adds no logic.
 */
package xyz.lanlevio.cashu.entities.rest;

public class PostMeltQuoteBolt11Request extends xyz.lanlevio.cashu.entities.rest.nut05.PostMeltQuoteBolt11Request {
    public PostMeltQuoteBolt11Request() {
        super();
    }

    public PostMeltQuoteBolt11Request(String request) {
        super(request);
    }

    public PostMeltQuoteBolt11Request(String request, String unit) {
        super(request, unit);
    }
}
