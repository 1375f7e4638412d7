package xyz.lanlevio.wallet.core.proof;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * Classifies proof secrets as gift-voucher predicates per NUT-10, where the secret is a JSON array
 * whose first element names the predicate kind — e.g. {@code ["VOUCHER", {...}]} or
 * {@code ["P2PK_VOUCHER", {...}]}.
 */
public final class VoucherSecrets {

    /**
     * Comparison is exact and case-sensitive.
     */
    private static final Set<String> VOUCHER_KINDS = Set.of("VOUCHER", "P2PK_VOUCHER");

    /** Secrets shorter than this are not checked as vouchers. */
    private static final int SHORTEST_TAGGED_SECRET = 10;

    /**
     * Rejects text with extra content after the first JSON value, so a valid array followed by
     * more data is not accepted.
     */
    private static final ObjectMapper NUT10_MAPPER = new ObjectMapper()
        .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private VoucherSecrets() {
    }

    /**
     * @return true when the secret is NUT-10 JSON and its first element is a voucher kind. Non-JSON,
     *         malformed, short or absent secrets return false without throwing.
     */
    public static boolean isVoucher(byte[] secret) {
        // Short secrets are skipped before any JSON parsing.
        if (secret == null || secret.length < SHORTEST_TAGGED_SECRET) {
            return false;
        }
        String kind = nut10Kind(new String(secret, StandardCharsets.UTF_8));
        return kind != null && VOUCHER_KINDS.contains(kind);
    }

    /** @return true when the proof carries a voucher secret; a null or secretless proof is not a voucher. */
    public static boolean isVoucher(ProofRecord proof) {
        return proof != null && isVoucher(proof.secret());
    }

    private static String nut10Kind(String secret) {
        try {
            JsonNode node = NUT10_MAPPER.readTree(secret);
            // An empty array or a non-string first element is not a kind.
            if (!node.isArray() || node.isEmpty() || !node.get(0).isTextual()) {
                return null;
            }
            return node.get(0).asText();
        } catch (Exception notJson) {
            return null;
        }
    }
}
