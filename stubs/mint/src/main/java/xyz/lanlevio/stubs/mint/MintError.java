// Stand-in for a Cashu mint: a refusal of the stand-in mint, sent as the NUT-00 error body.
package xyz.lanlevio.stubs.mint;

/**
 * A request the mint refuses, answered with HTTP 400 and {@code {"detail": ..., "code": ...}}
 * (NUT-00 errors; codes from the NUT error code list, 0 where the list has none).
 */
final class MintError extends RuntimeException {

    static final int GENERIC = 0;
    static final int OUTPUT_ALREADY_SIGNED = 10002;
    static final int PROOF_NOT_VERIFIED = 10003;
    static final int PROOF_ALREADY_SPENT = 11001;
    static final int NOT_BALANCED = 11002;
    static final int UNIT_NOT_SUPPORTED = 11005;
    static final int AMOUNT_OUT_OF_RANGE = 11006;
    static final int DUPLICATE_INPUTS = 11007;
    static final int DUPLICATE_OUTPUTS = 11008;
    static final int MULTIPLE_UNITS = 11009;
    static final int UNITS_DIFFER = 11010;
    static final int AMOUNTLESS_INVOICE = 11011;
    static final int KEYSET_UNKNOWN = 12001;
    static final int QUOTE_ALREADY_ISSUED = 20002;
    static final int INVOICE_ALREADY_PAID = 20006;

    private final int code;

    MintError(int code, String detail) {
        super(detail);
        this.code = code;
    }

    int code() {
        return code;
    }
}
