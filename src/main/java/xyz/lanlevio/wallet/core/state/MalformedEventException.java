/*
 * Unchecked exception for an event that could not be read, keeping the relay metadata it came
 * from.
 */
package xyz.lanlevio.wallet.core.state;

final class MalformedEventException extends RuntimeException {
    private final RelayMetadata relay;

    MalformedEventException(String message, RelayMetadata relay) {
        super(message);
        this.relay = relay;
    }

    public RelayMetadata relay() {
        return relay;
    }
}
