package xyz.lanlevio.wallet.core.validation;

/**
 * Argument checks for numeric values read from untrusted input.
 */
public final class NumberValidation {

    private NumberValidation() {
    }

    /**
     * Requires a value greater than zero that is neither NaN nor infinite.
     *
     * @param value the value to check
     * @param name the field name used in the error message
     * @throws IllegalArgumentException when the value is zero, negative, NaN or infinite
     */
    public static void requirePositiveFinite(double value, String name) {
        // NaN fails every comparison, so it is rejected by the explicit check, not by value > 0.
        if (Double.isNaN(value) || Double.isInfinite(value) || value <= 0) {
            // Negative zero is rejected too, because -0.0 <= 0 holds. The value prints the way
            // Java renders doubles, e.g. "got NaN" or "got -Infinity".
            throw new IllegalArgumentException(name + " must be a positive finite number, got " + value);
        }
    }
}
