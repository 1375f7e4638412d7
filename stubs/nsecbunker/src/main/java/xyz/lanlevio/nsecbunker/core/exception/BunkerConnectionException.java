// Stand-in for the nsec-bunker-java client type BunkerConnectionException: the bunker could not be reached.
package xyz.lanlevio.nsecbunker.core.exception;

public class BunkerConnectionException extends BunkerException {

    public BunkerConnectionException(String message) {
        super(message);
    }
}
