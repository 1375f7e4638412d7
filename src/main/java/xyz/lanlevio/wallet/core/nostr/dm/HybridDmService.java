package xyz.lanlevio.wallet.core.nostr.dm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Hybrid DM service that supports both NIP-4 (legacy) and NIP-17/59 protocols.
 *
 * <p><b>Send Behavior:</b>
 * The protocol is chosen per recipient by the {@link RecipientCapabilityDetector}:
 * NIP-17 when the detector selects it, NIP-4 otherwise.
 *
 * <p><b>List Behavior:</b>
 * Queries both the NIP-4 and NIP-17 services and merges the results
 * in a single chronological stream.
 *
 * @see RecipientCapabilityDetector for protocol selection logic
 */
public class HybridDmService implements DmService {

    private final DmService legacyService;
    private final DmService nip17Service;
    private final RecipientCapabilityDetector capabilityDetector;

    /**
     * Creates a hybrid DM service that delegates to legacy or NIP-17 service
     * based on recipient capabilities.
     *
     * @param legacyService NIP-4 implementation (required)
     * @param nip17Service NIP-17 implementation (required)
     * @param capabilityDetector detector for recipient protocol capabilities (required)
     */
    public HybridDmService(DmService legacyService,
                           DmService nip17Service,
                           RecipientCapabilityDetector capabilityDetector) {
        // All three collaborators are checked here, so a missing one fails at construction rather
        // than on the first send or list.
        this.legacyService = Objects.requireNonNull(legacyService, "legacyService is required");
        this.nip17Service = Objects.requireNonNull(nip17Service, "nip17Service is required");
        this.capabilityDetector = Objects.requireNonNull(capabilityDetector, "capabilityDetector is required");
    }

    /**
     * Creates a hybrid DM service with default capability detector.
     * Uses ALWAYS_LEGACY policy for backward compatibility.
     *
     * @param legacyService NIP-4 implementation (required)
     * @param nip17Service NIP-17 implementation (required)
     */
    public HybridDmService(DmService legacyService, DmService nip17Service) {
        // With ALWAYS_LEGACY every send goes to the legacy service and recordNip17Success is never
        // called.
        this(legacyService, nip17Service, RecipientCapabilityDetector.ALWAYS_LEGACY);
    }

    /**
     * Sends a DM using the protocol selected for the recipient.
     *
     * <p>Selection logic:
     * <ul>
     *   <li>Detector returns LEGACY_NIP04 → use NIP-4</li>
     *   <li>Detector returns NIP17 → use NIP-17</li>
     * </ul>
     *
     * @param request the DM send request
     * @return send result with event ID and relay info
     * @throws NullPointerException if request is null
     */
    @Override
    public DmSendResult send(DmSendRequest request) {
        Objects.requireNonNull(request, "request is required");

        // The protocol is chosen before sending; any value other than NIP17 falls through to the
        // legacy service.
        DmProtocol protocol = capabilityDetector.detectProtocol(request.recipientPubkeyHex());

        if (protocol == DmProtocol.NIP17) {
            // If this send throws, no success is recorded and no legacy fallback is attempted.
            DmSendResult result = nip17Service.send(request);
            // Record successful NIP-17 send for future capability hints
            capabilityDetector.recordNip17Success(request.recipientPubkeyHex());
            return result;
        }

        // Use legacy protocol
        return legacyService.send(request);
    }

    /**
     * Lists DMs from both NIP-4 and NIP-17 sources, merged chronologically.
     *
     * <p>Results from both protocols are combined into a single stream,
     * ordered by creation timestamp (newest first). Events with an already
     * seen ID are skipped.
     *
     * @param query query parameters for pagination and filtering
     * @return merged list of DMs from both protocols
     */
    @Override
    public List<DmMessage> list(DmQuery query) {
        // Query both protocols
        List<DmMessage> legacyMessages = legacyService.list(query);
        // Both services receive the same query, so each may return up to limit messages; the limit
        // is applied again after merging.
        List<DmMessage> nip17Messages = nip17Service.list(query);

        // Merge and deduplicate by event ID
        Set<String> seen = new HashSet<>();
        List<DmMessage> merged = new ArrayList<>();

        // Add legacy messages first
        for (DmMessage msg : legacyMessages) {
            // An ID already in the set makes add return false, so for a duplicate the legacy copy
            // is kept.
            if (seen.add(msg.eventId())) {
                merged.add(msg);
            }
        }

        // Add NIP-17 messages
        for (DmMessage msg : nip17Messages) {
            if (seen.add(msg.eventId())) {
                merged.add(msg);
            }
        }

        // Sort by timestamp (newest first)
        merged.sort(Comparator.comparing(DmMessage::createdAt).reversed());

        // Apply limit if specified
        if (query.limit() > 0 && merged.size() > query.limit()) {
            // The sort above throws if any createdAt is null. A limit of zero or less returns
            // everything. Example: limit 10 with 7 legacy and 8 NIP-17 results returns the 10
            // newest of 15. The returned subList is a view of merged.
            return merged.subList(0, query.limit());
        }

        return merged;
    }

    /**
     * Gets a DM by event ID from either protocol.
     *
     * <p>Queries legacy service first, then NIP-17 if not found.
     *
     * @param eventId the event ID to retrieve
     * @return optional DM message
     */
    @Override
    public Optional<DmMessage> get(String eventId) {
        // Try legacy first
        Optional<DmMessage> legacy = legacyService.get(eventId);
        // The legacy service wins for an ID present in both, matching the merge order in list.
        // NIP-17 is queried only on a miss.
        if (legacy.isPresent()) {
            return legacy;
        }

        // Try NIP-17
        return nip17Service.get(eventId);
    }

    /**
     * Gets the underlying legacy service for testing or inspection.
     *
     * @return the legacy DM service
     */
    public DmService getLegacyService() {
        // Returns the instance given to the constructor.
        return legacyService;
    }

    /**
     * Gets the underlying NIP-17 service for testing or inspection.
     *
     * @return the NIP-17 DM service
     */
    public DmService getNip17Service() {
        // Returns the instance given to the constructor.
        return nip17Service;
    }
}
