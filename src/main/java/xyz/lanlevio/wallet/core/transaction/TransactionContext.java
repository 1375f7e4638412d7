package xyz.lanlevio.wallet.core.transaction;

import java.sql.Connection;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Thread-local holder for the JDBC {@link Connection} in the scope of an
 * active transaction.
 */
public final class TransactionContext {

    /**
     * Each thread sees only its own binding. Work handed off to another thread will not see this
     * connection.
     */
    private static final ThreadLocal<Connection> CURRENT_CONNECTION = new ThreadLocal<>();

    private TransactionContext() {
    }

    /**
     * Executes {@code action} with {@code connection} bound to the current
     * thread, and clears the binding afterwards, even if {@code action}
     * throws.
     *
     * @param connection the connection to expose, must not be null
     * @param action the work to run inside the bound scope
     * @param <T> the result type
     * @return whatever {@code action} returns
     */
    public static <T> T withConnection(Connection connection, Supplier<T> action) {
        // Binding happens before the try block, so a failed bind does not reach finally, and an
        // existing binding from an outer scope is not cleared.
        bind(connection);
        try {
            return action.get();
        } finally {
            unbind();
        }
    }

    /**
     * Binds a connection as the current thread's transactional scope.
     *
     * @param connection the connection to expose, must not be null
     * @throws IllegalArgumentException if {@code connection} is null
     * @throws IllegalStateException if a connection is already bound to this
     *         thread (either nesting is attempted, or a previous bind was
     *         left unbound on a reused thread)
     */
    public static void bind(Connection connection) {
        if (connection == null) {
            throw new IllegalArgumentException("Connection must not be null");
        }
        // Nesting is refused rather than overwritten. Replacing the binding here would make the
        // inner scope's unbind drop the outer scope's connection.
        if (CURRENT_CONNECTION.get() != null) {
            throw new IllegalStateException(
                "Connection already bound to thread. Either transactions are "
                    + "nested (unsupported), or a previous bind on this pooled "
                    + "thread was never unbound — prefer TransactionContext.withConnection, "
                    + "which cannot leak.");
        }
        CURRENT_CONNECTION.set(connection);
    }

    /**
     * Clears the thread-local binding. Safe to call when nothing is bound.
     */
    public static void unbind() {
        // remove() is used instead of set(null) so the slot is released on pooled threads.
        CURRENT_CONNECTION.remove();
    }

    /**
     * Returns the connection currently bound to this thread, if any.
     *
     * @return an Optional containing the bound connection, or empty if none
     */
    public static Optional<Connection> getConnection() {
        return Optional.ofNullable(CURRENT_CONNECTION.get());
    }

    /**
     * Whether a connection is currently bound to this thread.
     */
    public static boolean hasConnection() {
        return CURRENT_CONNECTION.get() != null;
    }
}
