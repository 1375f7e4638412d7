package xyz.lanlevio.cashu.ledger.trace.publisher;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Assigns operation ids: every event of one operation carries the same id.
 *
 * <p>An operation is named by its type and canonical key (e.g. {@code ("mint", quoteId)});
 * the first lookup assigns a random UUID, later lookups return the same one.
 */
public class OperationIdRegistry {

    /**
     * Keyed by the (type, key) pair as a list, which compares by value. Entries are never removed.
     */
    private final ConcurrentMap<List<String>, String> ids = new ConcurrentHashMap<>();

    /**
     * @param operationType operation type label, e.g. {@code "mint"}
     * @param canonicalKey canonical key of the operation
     * @return the operation id for this type and key
     */
    public String resolve(String operationType, String canonicalKey) {
        // Atomic per key, so concurrent first lookups of one pair share a single UUID. A null type
        // or key makes List.of throw NullPointerException.
        return ids.computeIfAbsent(List.of(operationType, canonicalKey),
                key -> UUID.randomUUID().toString());
    }
}
