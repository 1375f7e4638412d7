package xyz.lanlevio.wallet.core.api;

import java.util.List;
import java.util.Map;

import xyz.lanlevio.cashu.entities.rest.GetActiveKeySetsResponse;
import xyz.lanlevio.cashu.entities.rest.GetKeySetsResponse;
import xyz.lanlevio.cashu.entities.rest.PostCheckStateRequest;
import xyz.lanlevio.cashu.entities.rest.PostCheckStateResponse;
import xyz.lanlevio.cashu.entities.rest.PostMeltRequest;
import xyz.lanlevio.cashu.entities.rest.PostMeltResponse;
import xyz.lanlevio.cashu.entities.rest.PostMintRequest;
import xyz.lanlevio.cashu.entities.rest.PostMintResponse;
import xyz.lanlevio.cashu.entities.rest.PostSwapRequest;
import xyz.lanlevio.cashu.entities.rest.PostSwapResponse;
import xyz.lanlevio.cashu.entities.rest.nut09.PostRestoreRequest;
import xyz.lanlevio.cashu.entities.rest.nut09.PostRestoreResponse;

/**
 * Abstraction over mint-facing HTTP operations.
 */
public interface MintApi {

    /**
     * Fetches basic mint information.
     */
    MintInfo info(String mintUrl);

    /**
     * Requests a quote to mint the given amount in the given unit.
     */
    MintQuote quoteMint(String mintUrl, String unit, long amount);

    /**
     * Requests a quote to pay the invoice; the returned quote carries the fee reserve.
     */
    MeltQuote quoteMelt(String mintUrl, String unit, long amount, String invoice);

    MintQuote quoteVoucherMint(String mintUrl, String unit, long amount);

    // Typed variants
    GetActiveKeySetsResponse activeKeysets(String mintUrl);
    /**
     * Fetches the keyset with the given id.
     */
    GetKeySetsResponse keyset(String mintUrl, String id);

    PostMintResponse mint(String mintUrl, String quoteId, String unit, PostMintRequest<?> postMintRequest);

    /**
     * Returns whether the mint quote has been paid.
     */
    boolean mintQuotePaid(String mintUrl, String unit, String quoteId);

    PostMeltResponse melt(String mintUrl, String quoteId, String unit, PostMeltRequest<?> postMeltRequest);

    /**
     * Returns whether the melt quote has been paid.
     */
    boolean meltQuotePaid(String mintUrl, String unit, String quoteId);

    PostSwapResponse swap(String mintUrl, PostSwapRequest<?> postSwapRequest);

    PostCheckStateResponse check(String mintUrl, PostCheckStateRequest postCheckStateRequest);

    /**
     * Asks the mint (NUT-09) which of the given outputs it has signed; the response lists those
     * outputs with their signatures.
     */
    PostRestoreResponse restore(String mintUrl, PostRestoreRequest postRestoreRequest);

    /**
     * High-level metadata about a mint.
     */
    record MintInfo(String url, List<String> units, Map<String, Object> keysets, List<String> mintMethods, List<String> meltMethods) {}

    /**
     * Minimal representation of a mint quote returned by {@link MintApi}.
     */
    record MintQuote(String quoteId, long amount, String unit, String rawJson) {}

    /**
     * Minimal representation of a melt quote returned by {@link MintApi}.
     */
    record MeltQuote(String quoteId, long amount, String unit, long feeReserve, String rawJson) {}
}
