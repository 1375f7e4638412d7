/*
 * Checks that a string looks like a BOLT11 invoice: single-case text starting with ln, a bech32
 * data part with a valid checksum, a supported network prefix and an optional amount. The first
 * failing check returns false.
 */
package xyz.lanlevio.wallet.core.validation;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Locale;
import java.util.Set;

/** Performs structural validation plus BECH32 checksum verification for BOLT11 invoices. */
public final class Bolt11Validator implements ConstraintValidator<Bolt11, String> {

    private static final Set<String> SUPPORTED_PREFIXES = Set.of("bc", "tb", "sb", "bcrt");

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // Null is accepted here, so an absent invoice is not rejected by this check.
        if (value == null) {
            return true;
        }
        String trimmed = value.trim();
        // Surrounding whitespace is rejected rather than stripped: " lnbc1..." trims to a
        // different string and fails.
        if (trimmed.isEmpty() || !trimmed.equals(value)) {
            return false;
        }

        boolean lower = trimmed.equals(trimmed.toLowerCase(Locale.ROOT));
        boolean upper = trimmed.equals(trimmed.toUpperCase(Locale.ROOT));
        if (!lower && !upper) {
            return false; // mixed case invoices are disallowed
        }
        String normalized = lower ? trimmed : trimmed.toLowerCase(Locale.ROOT);
        if (!normalized.startsWith("ln")) {
            return false;
        }

        // The last '1' is taken because amount digits before it may include '1'; an index below 3
        // leaves no room for ln plus a prefix, and a trailing '1' leaves no data.
        int separatorIndex = normalized.lastIndexOf('1');
        if (separatorIndex < 3 || separatorIndex == normalized.length() - 1) {
            return false; // missing or malformed data section
        }

        String hrp = normalized.substring(0, separatorIndex);
        String dataPart = normalized.substring(separatorIndex + 1);
        // The data part must hold at least the six bech32 checksum characters.
        if (dataPart.length() < 6 || !Bech32.containsOnlyCharset(dataPart)) {
            return false;
        }

        if (!Bech32.hasValidChecksum(hrp, dataPart)) {
            return false;
        }

        String currencyAndAmount = hrp.substring(2);
        if (currencyAndAmount.isEmpty()) {
            return false;
        }

        // Leading letters form the network prefix and the rest is the amount, e.g. lnbc2500u gives
        // currency bc and amount 2500u.
        int index = 0;
        while (index < currencyAndAmount.length() && Character.isLetter(currencyAndAmount.charAt(index))) {
            index++;
        }
        String currency = currencyAndAmount.substring(0, index);
        if (!SUPPORTED_PREFIXES.contains(currency)) {
            return false;
        }

        String amountPart = currencyAndAmount.substring(index);
        if (amountPart.isEmpty()) {
            return true;
        }

        return isValidAmount(amountPart);
    }

    /**
     * Accepts digits optionally ending in one of m, u, n, p: 2500u passes, while u25, 25u0 and 2mu
     * fail.
     */
    private boolean isValidAmount(String amountPart) {
        int length = amountPart.length();
        int letterPosition = -1;
        for (int i = 0; i < length; i++) {
            char c = amountPart.charAt(i);
            if (Character.isDigit(c)) {
                if (letterPosition >= 0) {
                    return false; // digits after denomination letter
                }
                continue;
            }
            if (letterPosition >= 0) {
                return false; // multiple denomination markers
            }
            if (i == 0) {
                return false; // amount cannot start with a letter
            }
            if ("munp".indexOf(c) < 0) {
                return false; // unsupported denomination
            }
            letterPosition = i;
        }
        return true;
    }
}
