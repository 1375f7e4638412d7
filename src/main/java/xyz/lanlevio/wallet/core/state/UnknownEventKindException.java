/*
 * Unchecked exception for a history event whose kind is not recognised, keeping the offending kind
 * string and its relay metadata for the caller.
 */
package xyz.lanlevio.wallet.core.state;

final class UnknownEventKindException extends RuntimeException {
    private final String kind;
    private final RelayMetadata relay;

    UnknownEventKindException(String kind, RelayMetadata relay) {
        super("Unknown wallet history event kind: " + kind);
        this.kind = kind;
        this.relay = relay;
    }

    public String kind() {
        return kind;
    }

    public RelayMetadata relay() {
        return relay;
    }
}
