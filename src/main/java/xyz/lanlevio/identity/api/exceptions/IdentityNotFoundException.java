package xyz.lanlevio.identity.api.exceptions;

/**
 * Thrown when a requested identity does not exist.
 */
public class IdentityNotFoundException extends IdentityException {

    /**
     * @param message the identity ID or a description of the missing identity
     */
    public IdentityNotFoundException(String message) {
        // The message is handed unchanged to IdentityException.
        super(message);
    }
}
