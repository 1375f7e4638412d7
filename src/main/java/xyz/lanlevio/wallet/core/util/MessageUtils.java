package xyz.lanlevio.wallet.core.util;

/**
 * Helpers for turning exceptions into text for users and logs.
 */
public final class MessageUtils {

    private MessageUtils() {
    }

    /**
     * The exception's message, never null or blank: falls back to the exception's simple class
     * name when it carries no message, and to "unknown error" for a null exception.
     */
    public static String safeMessage(Throwable throwable) {
        if (throwable == null) {
            return "unknown error";
        }
        String message = throwable.getMessage();
        // A message of only spaces counts as missing, so an exception whose message is "  " yields
        // its simple class name, such as "IOException".
        if (message == null || message.isBlank()) {
            return throwable.getClass().getSimpleName();
        }
        return message;
    }
}
