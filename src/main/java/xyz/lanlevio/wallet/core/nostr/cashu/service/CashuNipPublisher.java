/*
 * Turns wallet snapshots and histories into Nostr events and sends them through the shared
 * gateway, either to the gateway's own relays or to a relay collection passed with the call. All
 * four publish methods follow the same order of steps. Each one null-checks its input, maps it
 * with SnapshotMapper or HistoryMapper, wraps the result with NostrEventAdapter and publishes it.
 * It then records a success or failure counter on the WalletMetrics singleton and logs the
 * outcome. A RuntimeException from publishing is counted, logged and then rethrown to the caller.
 */
package xyz.lanlevio.wallet.core.nostr.cashu.service;

import java.util.Collection;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.adapter.NostrEventAdapter;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletHistory;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletSnapshot;
import xyz.lanlevio.wallet.core.nostr.cashu.mapper.HistoryMapper;
import xyz.lanlevio.wallet.core.nostr.cashu.mapper.SnapshotMapper;
import xyz.lanlevio.wallet.core.observability.WalletMetrics;

/**
 * Publisher-side service for Nostr wallet events. Publishes wallet snapshot and history events
 * to the gateway's relays or to a per-call relay set.
 */
public final class CashuNipPublisher
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CashuNipPublisher.class);
    /**
     * The gateway is set once in the constructor and used by every publish call; the class keeps
     * no other per-instance state.
     */
    private final NostrGatewayService gateway;

    public CashuNipPublisher(final NostrGatewayService gateway)
    {
        // Fails fast with a NullPointerException naming "gateway", so the publish methods need no
        // gateway check of their own.
        this.gateway = Objects.requireNonNull(gateway, "gateway");
    }

    /**
     * Publishes a wallet snapshot using the gateway's relays.
     *
     * @param snapshot domain snapshot
     */
    public void publishSnapshot(final WalletSnapshot snapshot)
    {
        Objects.requireNonNull(snapshot, "snapshot");
        // Mapping and adapting happen before the try block, so an exception from SnapshotMapper or
        // the adapter reaches the caller without a failure metric or error log.
        final NostrEvent ev = NostrEventAdapter.toWalletEvent(SnapshotMapper.toEvent(snapshot));
        try
        {
            gateway.publish(ev);
            // The success counter and log run only after publish has returned without throwing.
            WalletMetrics.getInstance().recordSnapshotPublishSuccess();
            LOGGER.info("cashu_nip publisher snapshot_published author={} id={} balances={} outcome=success",
                    snapshot.authorPubkeyHex(), snapshot.identifier(), snapshot.balances().size());
        }
        catch (RuntimeException e)
        {
            WalletMetrics.getInstance().recordSnapshotPublishFailure();
            LOGGER.error("cashu_nip publisher snapshot_publish_failed author={} id={} reason={} outcome=failed",
                    snapshot.authorPubkeyHex(), snapshot.identifier(), e.getMessage(), e);
            // The same exception is rethrown, so the caller's own failure handling still runs; the
            // metric and log are side effects only.
            throw e;
        }
    }

    /**
     * Publishes a wallet snapshot to an explicit set of relay URLs.
     */
    public void publishSnapshot(final WalletSnapshot snapshot, final Collection<String> relayUrls)
    {
        Objects.requireNonNull(snapshot, "snapshot");
        final NostrEvent ev = NostrEventAdapter.toWalletEvent(SnapshotMapper.toEvent(snapshot));
        try
        {
            // relayUrls is passed to the gateway as given, even when null; the log below reports a
            // null collection as relay_count=0.
            gateway.publish(ev, relayUrls);
            WalletMetrics.getInstance().recordSnapshotPublishSuccess();
            LOGGER.info("cashu_nip publisher snapshot_published author={} id={} relay_count={} outcome=success",
                    snapshot.authorPubkeyHex(), snapshot.identifier(), relayUrls != null ? relayUrls.size() : 0);
        }
        catch (RuntimeException e)
        {
            WalletMetrics.getInstance().recordSnapshotPublishFailure();
            LOGGER.error("cashu_nip publisher snapshot_publish_failed author={} id={} reason={} outcome=failed",
                    snapshot.authorPubkeyHex(), snapshot.identifier(), e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Publishes a wallet history using the gateway's relays.
     */
    public void publishHistory(final WalletHistory history)
    {
        Objects.requireNonNull(history, "history");
        // Follows the same order as the snapshot path but uses HistoryMapper and the history
        // counters, so history failures are counted apart from snapshot failures.
        final NostrEvent ev = NostrEventAdapter.toWalletEvent(HistoryMapper.toEvent(history));
        try
        {
            gateway.publish(ev);
            WalletMetrics.getInstance().recordHistoryPublishSuccess();
            LOGGER.info("cashu_nip publisher history_published author={} id={} entries={} outcome=success",
                    history.authorPubkeyHex(), history.identifier(), history.entries().size());
        }
        catch (RuntimeException e)
        {
            WalletMetrics.getInstance().recordHistoryPublishFailure();
            LOGGER.error("cashu_nip publisher history_publish_failed author={} id={} reason={} outcome=failed",
                    history.authorPubkeyHex(), history.identifier(), e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Publishes a wallet history to an explicit set of relay URLs.
     */
    public void publishHistory(final WalletHistory history, final Collection<String> relayUrls)
    {
        Objects.requireNonNull(history, "history");
        final NostrEvent ev = NostrEventAdapter.toWalletEvent(HistoryMapper.toEvent(history));
        try
        {
            // Same relay handling as the explicit-relay snapshot method; only the relay count is
            // logged, not the entry count.
            gateway.publish(ev, relayUrls);
            WalletMetrics.getInstance().recordHistoryPublishSuccess();
            LOGGER.info("cashu_nip publisher history_published author={} id={} relay_count={} outcome=success",
                    history.authorPubkeyHex(), history.identifier(), relayUrls != null ? relayUrls.size() : 0);
        }
        catch (RuntimeException e)
        {
            WalletMetrics.getInstance().recordHistoryPublishFailure();
            LOGGER.error("cashu_nip publisher history_publish_failed author={} id={} reason={} outcome=failed",
                    history.authorPubkeyHex(), history.identifier(), e.getMessage(), e);
            throw e;
        }
    }
}
