package xyz.lanlevio.wallet.core.state;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralises wallet state schema negotiation logic.
 */
public final class WalletSchemaNegotiator {

    private static final Logger LOGGER = LoggerFactory.getLogger(WalletSchemaNegotiator.class);

    /** Sorted descending so higher versions take precedence when both are supported. */
    public static final List<SchemaVersion> LOCAL_PREFERENCE = List.of(SchemaVersion.V1_1, SchemaVersion.V1_0);

    /**
     * Performs a full negotiation given wallet-level metadata advertised by the remote peer.
     *
     * @param advertised metadata received from the remote capability advertisement.
     * @return negotiated schema metadata.
     */
    public WalletSchemaMetadata negotiate(final WalletSchemaMetadata advertised) {
        Objects.requireNonNull(advertised, "advertised");
        // advertised.localSupported is ignored. The result always lists LOCAL_PREFERENCE as local
        // support.
        final SchemaVersion negotiated = resolveNegotiatedVersion(advertised.remoteSupported(), advertised.remoteMinimum());
        return new WalletSchemaMetadata(
            negotiated,
            advertised.remoteAdvertised(),
            advertised.remoteMinimum(),
            advertised.remoteSupported(),
            LOCAL_PREFERENCE
        );
    }

    /**
     * Resolves the negotiated schema version given the remote support set and minimum threshold.
     *
     * @param remoteSupported remote supported versions (may be empty).
     * @param remoteMinimum minimum threshold advertised by the remote peer.
     * @return negotiated schema version.
     */
    public SchemaVersion resolveNegotiatedVersion(final List<SchemaVersion> remoteSupported,
                                                  final SchemaVersion remoteMinimum) {
        Objects.requireNonNull(remoteSupported, "remoteSupported");
        Objects.requireNonNull(remoteMinimum, "remoteMinimum");

        // With a remote list, the first local version in preference order that the remote lists
        // and that meets the minimum wins. Remote [1.0, 1.1] with minimum 1.0 gives 1.1, while
        // remote [1.0] with minimum 1.1 throws. Remote versions unknown locally are skipped.
        if (!remoteSupported.isEmpty()) {
            for (final SchemaVersion candidate : LOCAL_PREFERENCE) {
                if (remoteSupported.contains(candidate) && candidate.compareTo(remoteMinimum) >= 0) {
                    return candidate;
                }
            }
            throw new IllegalStateException("No compatible wallet schema version available");
        }

        // An empty remote list falls back to 1.0, but only when the minimum is at most 1.0. A
        // minimum of 1.1 throws.
        final SchemaVersion earliest = SchemaVersion.earliest();
        if (earliest.compareTo(remoteMinimum) >= 0) {
            LOGGER.warn(
                "wallet_state schema_negotiation_fallback reason=remote_omits_supported minimum={} chosen={}",
                remoteMinimum,
                earliest
            );
            return earliest;
        }
        throw new IllegalStateException("No compatible wallet schema version available");
    }

    /**
     * Constructs metadata suitable for advertisement by the local client.
     *
     * @param remoteAdvertised remote-advertised current version.
     * @param remoteMinimum remote-advertised minimum version.
     * @param remoteSupported remote supported versions (may be empty).
     * @return fully negotiated metadata snapshot.
     */
    public WalletSchemaMetadata advertisedMetadata(final SchemaVersion remoteAdvertised,
                                                   final SchemaVersion remoteMinimum,
                                                   final List<SchemaVersion> remoteSupported) {
        Objects.requireNonNull(remoteAdvertised, "remoteAdvertised");
        Objects.requireNonNull(remoteMinimum, "remoteMinimum");
        Objects.requireNonNull(remoteSupported, "remoteSupported");

        // Deduplicates while keeping remote order. An empty list is replaced by the advertised
        // version alone, so the empty-list fallback in resolveNegotiatedVersion is never taken
        // from here. For example, an empty list with advertised 1.1 and minimum 1.0 negotiates
        // 1.1, and an advertised version outside LOCAL_PREFERENCE throws.
        final Set<SchemaVersion> deduped = new LinkedHashSet<>(remoteSupported);
        if (deduped.isEmpty()) {
            deduped.add(remoteAdvertised);
        }

        final SchemaVersion negotiated = resolveNegotiatedVersion(List.copyOf(deduped), remoteMinimum);
        return new WalletSchemaMetadata(
            negotiated,
            remoteAdvertised,
            remoteMinimum,
            List.copyOf(deduped),
            LOCAL_PREFERENCE
        );
    }
}
