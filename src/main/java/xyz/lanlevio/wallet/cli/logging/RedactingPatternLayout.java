package xyz.lanlevio.wallet.cli.logging;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * Pattern layout that redacts sensitive information after formatting.
 *
 * <p>This layout formats log events as plain text while automatically
 * redacting secret material and PII using {@link SecretRedactionFilter}.
 *
 * <p>**Redaction applied:**
 * <ul>
 *   <li>BOLT11 invoices → first 8 characters followed by <code>[REDACTED]</code>
 *   <li>Private keys (64-hex) → <code>[REDACTED]</code>
 *   <li>Hex secrets and seeds after a keyword → <code>[REDACTED]</code>
 *   <li>IP addresses → <code>[REDACTED_IP]</code>
 * </ul>
 */
public class RedactingPatternLayout extends PatternLayout {

    /**
     * Redaction runs on the fully formatted line, so timestamps, logger names and MDC values such
     * as trace IDs are also scanned by the patterns.
     */
    @Override
    public String doLayout(ILoggingEvent event) {
        // Format the message using parent pattern layout, then redact sensitive data
        return SecretRedactionFilter.redact(super.doLayout(event));
    }
}
