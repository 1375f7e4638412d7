/*
 * Re-exports the nut05 melt response here; both constructors forward to the superclass without
 * checks of their own.
 */
package xyz.lanlevio.cashu.entities.rest;

public class PostMeltResponse extends xyz.lanlevio.cashu.entities.rest.nut05.PostMeltResponse {
    public PostMeltResponse() {
        super();
    }

    public PostMeltResponse(boolean paid, String paymentPreimage) {
        super(paid, paymentPreimage);
    }
}
