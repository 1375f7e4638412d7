// Stand-in for a Cashu mint's Lightning backend: invoice-shaped strings for mint quotes and the amount of a bolt11 invoice.
package xyz.lanlevio.stubs.mint;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in's whole Lightning side. It pays and receives nothing: a mint quote gets a string
 * shaped like a bolt11 invoice (human-readable part with the amount, then random bech32
 * characters, no valid signature), and a melt quote reads only the amount of the invoice it is
 * given, from the human-readable part (BOLT-11: {@code ln<currency><amount><multiplier>}, before
 * the last {@code '1'}).
 */
final class Bolt11 {

    private static final String BECH32_CHARS = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";
    /** Currency prefixes bc, tb, tbs, bcrt, sb; then the amount and an optional multiplier. */
    private static final Pattern HRP = Pattern.compile("ln([a-z]+?)(\\d+)([munp]?)");
    private static final BigInteger MSAT_PER_BTC = BigInteger.valueOf(100_000_000_000L);

    private Bolt11() {
    }

    /**
     * An invoice-shaped request for {@code sats} satoshis: {@code lnbc<sats*10>n1<random>}.
     */
    static String fakeInvoice(long sats, SecureRandom random) {
        StringBuilder sb = new StringBuilder("lnbc").append(sats * 10).append("n1p");
        for (int i = 0; i < 200; i++) {
            sb.append(BECH32_CHARS.charAt(random.nextInt(BECH32_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * The invoice amount in millisatoshis.
     *
     * @throws MintError when the string is not invoice-shaped or carries no amount
     */
    static long amountMsat(String invoice) {
        String lower = invoice == null ? "" : invoice.trim().toLowerCase(Locale.ROOT);
        if (lower.startsWith("lightning:")) {
            lower = lower.substring("lightning:".length());
        }
        int sep = lower.lastIndexOf('1');
        if (!lower.startsWith("ln") || sep < 0) {
            throw new MintError(MintError.GENERIC, "Request is not a bolt11 invoice");
        }
        Matcher m = HRP.matcher(lower.substring(0, sep));
        if (!m.matches()) {
            throw new MintError(MintError.AMOUNTLESS_INVOICE, "Amountless invoice is not supported");
        }
        BigInteger msat = new BigInteger(m.group(2)).multiply(MSAT_PER_BTC);
        msat = switch (m.group(3)) {
            case "m" -> msat.divide(BigInteger.valueOf(1_000L));
            case "u" -> msat.divide(BigInteger.valueOf(1_000_000L));
            case "n" -> msat.divide(BigInteger.valueOf(1_000_000_000L));
            // 1 pico-BTC is a tenth of a millisatoshi; BOLT-11 requires a multiple of 10 here.
            case "p" -> msat.divide(BigInteger.valueOf(1_000_000_000_000L));
            default -> msat;
        };
        if (msat.signum() <= 0 || msat.bitLength() > 62) {
            throw new MintError(MintError.AMOUNT_OUT_OF_RANGE, "Invoice amount out of range");
        }
        return msat.longValueExact();
    }
}
