// Stand-in for the nsec-bunker-java client type BunkerException: base error of bunker requests.
package xyz.lanlevio.nsecbunker.core.exception;

public class BunkerException extends RuntimeException {

    public BunkerException(String message) {
        super(message);
    }

    public BunkerException(String message, Throwable cause) {
        super(message, cause);
    }
}
