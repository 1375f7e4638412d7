package xyz.lanlevio.wallet.storage.nostrdb;

/**
 * Thrown when a local nostrdb subscription cannot be created, for example because the
 * subscription manager is closed or the native subscribe call failed.
 */
public class SubscriptionException extends RuntimeException {

    public SubscriptionException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure, such as a failed native subscribe call, as the cause.
     */
    public SubscriptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
