package xyz.lanlevio.cashu.ledger.trace.core;

import java.util.Optional;

/**
 * Reference to the Lightning quote behind a mint or melt.
 *
 * @param quoteId     mint or melt quote id
 * @param mintUrl     mint that issued the quote
 * @param request     the BOLT11 invoice, when disclosed
 * @param paymentHash the invoice payment hash, when known
 * @param amount      quoted amount in the operation unit
 * @param preimage    the payment preimage, when known
 * @param quoteKind   {@link OperationKind#MINT_QUOTE_REQUESTED} or {@link OperationKind#MELT_QUOTE_REQUESTED}
 * @param refund      whether this reference belongs to a melt refund
 */
public record LightningRef(
        String quoteId,
        String mintUrl,
        Optional<String> request,
        Optional<String> paymentHash,
        Optional<Long> amount,
        Optional<String> preimage,
        OperationKind quoteKind,
        boolean refund) {
}
