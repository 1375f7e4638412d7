/*
 * Runs Bolt11Validator.isValid, always with null as the second argument, on the 2500u example
 * invoice of the BOLT11 specification. The invoice must pass in both lower and upper case, and
 * fail after a checksum break, with a non-bech32 character, as a bare prefix, or with a leading
 * space.
 */
package xyz.lanlevio.wallet.core.validation;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class Bolt11ValidatorTest {

    // The 2500u example invoice of the BOLT11 specification.
    private static final String INVOICE = "lnbc2500u1pvjluezsp5zyg3zyg3zyg3zyg3zyg3zyg3zyg3zyg3zyg3zyg3zyg3zyg3zygs"
            + "pp5qqqsyqcyq5rqwzqfqqqsyqcyq5rqwzqfqqqsyqcyq5rqwzqfqypqdq5xysxxatsyp3k7enxv4jsxqzpu9qrsgquk0rl7"
            + "7nj30yxdy8j9vdx85fkpmdla2087ne0xh8nhedh8w27kyke0lp53ut353s06fv3qfegext0eh0ymjpf39tuven09sam30g4vgpfna3rh";

    private final Bolt11Validator validator = new Bolt11Validator();

    @Test
    void acceptsSpecInvoiceInEitherCase() {
        assertThat(validator.isValid(INVOICE, null)).isTrue();
        // Bech32 allows an all-uppercase string, so uppercasing the whole invoice keeps it valid;
        // mixed case is not tried.
        assertThat(validator.isValid(INVOICE.toUpperCase(), null)).isTrue();
    }

    @Test
    void rejectsMalformedInvoices() {
        // One data character changed: the bech32 checksum no longer matches.
        String altered = INVOICE.replace("pp5qqqsyqcyq5", "pp5qqqsyqcyq6");
        assertThat(validator.isValid(altered, null)).isFalse();
        // Character outside the bech32 alphabet ('b').
        assertThat(validator.isValid(INVOICE.replace("pp5qqq", "pp5bqq"), null)).isFalse();
        // No '1' separator, data or checksum is left, only the prefix and the amount.
        assertThat(validator.isValid("lnbc2500u", null)).isFalse();
        assertThat(validator.isValid(" " + INVOICE, null)).isFalse();
    }
}
