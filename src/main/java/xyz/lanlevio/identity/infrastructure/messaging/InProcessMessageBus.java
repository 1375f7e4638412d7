package xyz.lanlevio.identity.infrastructure.messaging;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.messaging.contracts.IdentityMessage;
import xyz.lanlevio.messaging.contracts.MessageClient;
import xyz.lanlevio.messaging.contracts.MessageHandler;
import xyz.lanlevio.messaging.contracts.MessageServer;

/**
 * In-process message bus implementation for local message passing.
 *
 * <p>This implementation uses a simple ConcurrentHashMap to store message handlers
 * and dispatches messages to them in the same JVM.
 *
 * <p>The bus is thread-safe and supports concurrent message sending and handler
 * subscription/unsubscription operations.
 *
 * @see MessageClient
 * @see MessageServer
 */
public class InProcessMessageBus implements MessageClient, MessageServer {

    /**
     * Shared by every bus instance; log lines use key=value pairs so they can be filtered by event
     * name such as message_bus_success.
     */
    private static final Logger log = LoggerFactory.getLogger(InProcessMessageBus.class);

    /**
     * Keyed by the exact runtime class of the request, so a subclass of a registered type finds no
     * handler. At most one handler exists per type.
     */
    private final ConcurrentMap<Class<? extends IdentityMessage>, MessageHandler<?, ?>> handlers;
    private final ExecutorService executorService;

    /**
     * Creates a new in-process message bus with a default cached thread pool.
     */
    public InProcessMessageBus() {
        // The cached pool grows without a fixed bound under load, and its threads are released
        // only when shutdown or shutdownNow is called.
        this(Executors.newCachedThreadPool());
    }

    /**
     * Creates a new in-process message bus with a custom executor service.
     *
     * @param executorService the executor service for async message processing
     */
    public InProcessMessageBus(ExecutorService executorService) {
        // A concurrent map lets subscribe, unsubscribe and send run on different threads without
        // extra locking.
        this.handlers = new ConcurrentHashMap<>();
        this.executorService = executorService;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Looks up the registered handler for the message type and invokes it synchronously.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends IdentityMessage> T sendSync(IdentityMessage message, Class<T> responseType) {
        if (message == null) {
            throw new MessageSendException("message cannot be null", null);
        }
        if (responseType == null) {
            throw new MessageSendException("responseType cannot be null", null);
        }

        // getClass gives the concrete class, which must equal the key a handler registered with
        // getRequestType.
        Class<? extends IdentityMessage> messageType = message.getClass();

        log.debug("message_bus_request message_type={} expected_response_type={}",
                messageType.getSimpleName(), responseType.getSimpleName());

        // A handler removed by a concurrent unsubscribe after this lookup is still invoked for
        // this one message.
        MessageHandler<?, ?> handler = handlers.get(messageType);
        if (handler == null) {
            log.error("message_bus_no_handler message_type={} error=no_handler_registered",
                    messageType.getSimpleName());
            throw new MessageSendException("No handler registered for message type: " + messageType.getSimpleName(), null);
        }

        // Timing starts before the handler runs, so durations in the catch blocks include the
        // failed handler call.
        long startTime = System.nanoTime();
        try {
            // Unchecked: the handler was registered under this message type
            MessageHandler<IdentityMessage, IdentityMessage> typedHandler =
                    (MessageHandler<IdentityMessage, IdentityMessage>) handler;

            log.debug("message_bus_invoking_handler message_type={} handler={}",
                    messageType.getSimpleName(), handler.getClass().getSimpleName());

            // Any exception from the handler lands in the catch blocks below, so callers see only
            // MessageSendException or MessageHandlerException.
            IdentityMessage response = typedHandler.handle(message);

            // Nanoseconds are divided down to whole milliseconds; 2,499,999 ns logs as 2 ms.
            long durationMs = (System.nanoTime() - startTime) / 1_000_000;

            // A null response breaks the handler contract and is thrown as an error, not passed
            // back to the caller.
            if (response == null) {
                log.error("message_bus_null_response message_type={} duration_ms={} error=handler_returned_null",
                        messageType.getSimpleName(), durationMs);
                throw new MessageHandlerException("Handler returned null response for message type: " + messageType.getSimpleName(), null);
            }

            // This check guards the cast below, so a handler bound to the wrong response type
            // fails here and not at the call site.
            if (!responseType.isInstance(response)) {
                log.error("message_bus_wrong_response_type message_type={} duration_ms={} expected={} actual={} error=type_mismatch",
                        messageType.getSimpleName(), durationMs, responseType.getSimpleName(), response.getClass().getSimpleName());
                throw new MessageHandlerException(
                        "Handler returned wrong response type. Expected: " + responseType.getSimpleName() +
                                ", got: " + response.getClass().getSimpleName(), null);
            }

            log.info("message_bus_success message_type={} response_type={} duration_ms={}",
                    messageType.getSimpleName(), response.getClass().getSimpleName(), durationMs);

            return responseType.cast(response);

        } catch (MessageHandlerException e) {
            long durationMs = (System.nanoTime() - startTime) / 1_000_000;
            log.error("message_bus_handler_error message_type={} duration_ms={} error={}",
                    messageType.getSimpleName(), durationMs, e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            long durationMs = (System.nanoTime() - startTime) / 1_000_000;
            log.error("message_bus_unexpected_error message_type={} duration_ms={} error={}",
                    messageType.getSimpleName(), durationMs, e.getMessage(), e);
            throw new MessageHandlerException("Handler threw exception for message type: " + messageType.getSimpleName(), e);
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>Executes the handler asynchronously using the configured executor service.
     */
    @Override
    public <T extends IdentityMessage> CompletableFuture<T> sendAsync(IdentityMessage message, Class<T> responseType) {
        // Failures reach the caller as an exceptional future that wraps the exception thrown by
        // sendSync; null arguments are reported only when the future runs.
        return CompletableFuture.supplyAsync(() -> sendSync(message, responseType), executorService);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <REQ extends IdentityMessage, RES extends IdentityMessage> void subscribe(MessageHandler<REQ, RES> handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler cannot be null");
        }

        // The default getRequestType reads generic type information by reflection, so lambdas and
        // raw implementations may throw or return the wrong class here.
        Class<REQ> requestType = handler.getRequestType();
        if (requestType == null) {
            throw new IllegalArgumentException("handler.getRequestType() returned null. Ensure handler implements getRequestType() correctly.");
        }
        // putIfAbsent keeps the check and the insert atomic, so two threads registering the same
        // type cannot both win.
        MessageHandler<?, ?> existing = handlers.putIfAbsent(requestType, handler);

        if (existing != null) {
            log.error("message_bus_handler_already_registered message_type={} handler={} existing_handler={}",
                    requestType.getSimpleName(), handler.getClass().getSimpleName(), existing.getClass().getSimpleName());
            throw new HandlerAlreadyRegisteredException(requestType);
        }

        // The count is read after the insert and can already include or miss concurrent changes.
        log.info("message_bus_handler_registered message_type={} handler={} total_handlers={}",
                requestType.getSimpleName(), handler.getClass().getSimpleName(), handlers.size());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <REQ extends IdentityMessage, RES extends IdentityMessage> void unsubscribe(MessageHandler<REQ, RES> handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler cannot be null");
        }

        Class<REQ> requestType = handler.getRequestType();
        if (requestType == null) {
            // Can't remove by type if we can't determine the type
            return;
        }
        // The two-argument remove deletes the entry only if it maps to this same handler, so a
        // different handler registered for the type is left in place.
        boolean removed = handlers.remove(requestType, handler);

        if (removed) {
            log.info("message_bus_handler_unregistered message_type={} handler={} total_handlers={}",
                    requestType.getSimpleName(), handler.getClass().getSimpleName(), handlers.size());
        } else {
            log.debug("message_bus_handler_not_found message_type={} handler={}",
                    requestType.getSimpleName(), handler.getClass().getSimpleName());
        }
    }

    /**
     * Returns the number of registered handlers.
     *
     * @return the handler count
     */
    public int getHandlerCount() {
        return handlers.size();
    }

    /**
     * Checks if a handler is registered for the specified message type.
     *
     * @param messageType the message type
     * @return true if a handler is registered
     */
    public boolean hasHandlerFor(Class<? extends IdentityMessage> messageType) {
        return handlers.containsKey(messageType);
    }

    /**
     * Clears all registered handlers.
     */
    public void clear() {
        // Only handlers are cleared; the executor stays alive.
        handlers.clear();
    }

    /**
     * Shuts down the executor service. Call this when the message bus is no longer needed.
     */
    public void shutdown() {
        // Tasks already submitted still finish; sendAsync calls made after this are rejected by
        // the executor.
        executorService.shutdown();
    }

    /**
     * Shuts down the executor service immediately, interrupting running tasks.
     */
    public void shutdownNow() {
        executorService.shutdownNow();
    }
}
