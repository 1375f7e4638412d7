/*
 * Test relay client that keeps its subscribers in memory and does no network work: connect does
 * nothing and authentication is only a flag. Publishing calls each subscriber on the caller's
 * thread, and each subscriber tests its subscription's filter before passing the event on. The
 * copy-on-write list lets subscriptions be added or removed while a publish is iterating.
 */
package xyz.lanlevio.wallet.core.nostr;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.WalletSigningKey;

/**
 * Simple in-memory relay client. Publishing an event immediately notifies matching subscribers.
 *
 * @deprecated since 1.1.0.
 */
@Deprecated(since = "1.1.0", forRemoval = true)
public class InMemoryNostrRelayClient implements NostrRelayClient {

    private final String url;
    private final boolean requiresAuth;
    private final List<Consumer<NostrEvent>> subscribers = new CopyOnWriteArrayList<>();
    private volatile boolean authEnabled;

    public InMemoryNostrRelayClient(String url, boolean requiresAuth) {
        this.url = Objects.requireNonNull(url, "url");
        this.requiresAuth = requiresAuth;
    }

    @Override
    public String url() {
        return url;
    }

    @Override
    public void connect() {
        // no-op for in-memory implementation
    }

    @Override
    public void enableAuth(IdentityKey identityKey, WalletSigningKey walletSigningKey) {
        // When the relay needs no auth, the keys are not checked and authEnabled stays false.
        if (!requiresAuth) {
            return;
        }
        Objects.requireNonNull(identityKey, "identityKey");
        Objects.requireNonNull(walletSigningKey, "walletSigningKey");
        // No handshake is performed; auth is only marked as enabled.
        authEnabled = true;
    }

    @Override
    public void publish(NostrEvent event) {
        // Events are not stored, so a subscriber added after a publish never sees that event.
        for (Consumer<NostrEvent> subscriber : subscribers) {
            subscriber.accept(event);
        }
    }

    @Override
    public AutoCloseable subscribe(NostrSubscription subscription, Consumer<NostrEvent> consumer) {
        // A fresh wrapper per call gives each subscription its own identity, so the same consumer
        // subscribed twice gets two separate handles.
        Consumer<NostrEvent> wrapped = event -> {
            if (subscription.filter().test(event)) {
                consumer.accept(event);
            }
        };
        subscribers.add(wrapped);
        // Closing the handle twice is harmless; the second remove finds nothing.
        return () -> subscribers.remove(wrapped);
    }

    @Override
    public boolean isAuthEnabled() {
        return authEnabled;
    }

    @Override
    public void close() {
        // Only the subscribers are dropped; authEnabled keeps its value and new subscriptions
        // still work afterwards.
        subscribers.clear();
    }
}
