package xyz.lanlevio.cashu.entities.rest;

import java.util.List;

import xyz.lanlevio.cashu.common.BlindedMessage;

/**
 * Re-exports the nut09 restore request, forwarding the blinded messages unchanged.
 */
public class PostRestoreRequest extends xyz.lanlevio.cashu.entities.rest.nut09.PostRestoreRequest {
    public PostRestoreRequest() {
        super();
    }

    /**
     * Passes the list to the nut09 constructor as given.
     */
    public PostRestoreRequest(List<BlindedMessage> blindedMessages) {
        super(blindedMessages);
    }
}
