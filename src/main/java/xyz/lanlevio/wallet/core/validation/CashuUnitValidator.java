package xyz.lanlevio.wallet.core.validation;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Currency;
import java.util.Locale;
import java.util.Set;

/**
 * Validates mint unit strings: accepts one of the special CASHU units, a
 * valid ISO-4217 currency code, or any 3 to 12 letter unit name. Blank or
 * padded values are rejected.
 */
public final class CashuUnitValidator implements ConstraintValidator<CashuUnit, String> {

    private static final Set<String> SPECIAL_UNITS = Set.of(
            "sat",
            "msat",
            "btc",
            "auth"
    );

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (value == null) {
            // Null counts as valid; only @NotNull rejects a missing unit.
            return true; // let @NotNull handle nullability
        }

        String trimmed = value.trim();
        // Any leading or trailing whitespace fails, e.g. " sat" is rejected, not trimmed.
        if (trimmed.isEmpty() || !trimmed.equals(value)) {
            return false; // reject blank or padded values
        }

        String normalized = trimmed.toLowerCase(Locale.ROOT);
        if (SPECIAL_UNITS.contains(normalized)) {
            return true;
        }

        // The ISO check only matters for codes with non-letter characters or recognised only by
        // Currency; plain three-letter codes pass the regex anyway.
        if (trimmed.length() == 3) {
            try {
                Currency.getInstance(trimmed.toUpperCase(Locale.ROOT));
                return true; // matches an ISO 4217 currency code
            } catch (IllegalArgumentException ignored) {
                // fall through to other checks
            }
        }

        // Letters are ASCII only, case-insensitive, 3 to 12 long; "usdt" passes, "us" and "sat1"
        // fail.
        return normalized.matches("[a-z]{3,12}");
    }
}
