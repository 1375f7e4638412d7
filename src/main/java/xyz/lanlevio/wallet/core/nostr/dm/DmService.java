package xyz.lanlevio.wallet.core.nostr.dm;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * DM service boundary for send, list, and retrieve operations.
 */
public interface DmService {

    DmSendResult send(DmSendRequest request);

    List<DmMessage> list(DmQuery query);

    /**
     * Empty when neither source holds a message with this event ID.
     */
    Optional<DmMessage> get(String eventId);

    /**
     * DM query options for pagination and filtering.
     *
     * @param since optional lower bound
     * @param until optional upper bound
     * @param limit max number of messages
     * @param authors author filters
     * @param recipients recipient filters
     */
    record DmQuery(Instant since,
                   Instant until,
                   int limit,
                   List<String> authors,
                   List<String> recipients) {
        /**
         * No time bounds and empty author and recipient lists, so only the limit narrows the
         * query.
         */
        public static DmQuery recent(int limit) {
            return new DmQuery(null, null, limit, List.of(), List.of());
        }
    }
}
