package xyz.lanlevio.wallet.cli.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Redacts sensitive information from log messages.
 *
 * <p>{@link #redact(String)} redacts:
 * <ul>
 *   <li>BOLT11 invoices (lnbc/lntb/lnbcrt patterns)
 *   <li>Secrets and private keys (64-hex patterns)
 *   <li>Cashu tokens (cashuA prefix)
 *   <li>JWT tokens (eyJ prefix)
 *   <li>IPv4 addresses
 * </ul>
 *
 * <p>**Security Benefits:**
 * <ul>
 *   <li>Prevents secret leakage in logs
 *   <li>Reduces risk of credential theft
 *   <li>Maintains audit capability without exposing sensitive data
 * </ul>
 *
 * <p>As a logback filter it lets every event through unchanged; the actual
 * redaction is applied by {@link RedactingPatternLayout}.
 */
public class SecretRedactionFilter extends Filter<ILoggingEvent> {

    /**
     * Pattern for BOLT11 Lightning invoices.
     * Matches: lnbc..., lntb..., lnbcrt...
     */
    private static final Pattern BOLT11_PATTERN = Pattern.compile(
            "\\b(lnbc|lntb|lnbcrt)[0-9a-z]{20,}",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Pattern for hex-encoded secrets and keys (64+ chars).
     * Matches: secrets, private keys, seeds in hex format.
     * Requires secret-related keywords before the hex string to avoid false positives.
     * Keywords: secret, key, private, seed, mnemonic
     */
    private static final Pattern HEX_SECRET_PATTERN = Pattern.compile(
            "(?i)(?:secret|key|private|seed|mnemonic)[\"']?\\s*[:=]?\\s*[\"']?([0-9a-fA-F]{64,})",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Pattern for private keys (64-hex without keywords).
     * Matches: standalone 64-character hex strings (typical private key format).
     */
    private static final Pattern PRIVATE_KEY_PATTERN = Pattern.compile(
            "\\b[0-9a-fA-F]{64}\\b"
    );

    /**
     * Pattern for IPv4 addresses.
     */
    private static final Pattern IP_ADDRESS_PATTERN = Pattern.compile(
            "\\b(?:[0-9]{1,3}\\.){3}[0-9]{1,3}\\b"
    );

    /**
     * Pattern for Cashu tokens.
     * Matches: cashuA... tokens.
     */
    private static final Pattern CASHU_TOKEN_PATTERN = Pattern.compile(
            "\\bcashuA[A-Za-z0-9+/=_-]{50,}",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Pattern for JWT tokens.
     * Matches: eyJ... Base64-encoded JWT headers.
     */
    private static final Pattern JWT_PATTERN = Pattern.compile(
            "\\beyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\b"
    );

    /**
     * Redaction replacement string.
     */
    private static final String REDACTED = "[REDACTED]";

    /**
     * IP redaction replacement string.
     */
    private static final String REDACTED_IP = "[REDACTED_IP]";

    /**
     * Always NEUTRAL: attaching this filter never drops or accepts events by itself.
     */
    @Override
    public FilterReply decide(ILoggingEvent event) {
        // This filter doesn't filter events, redaction is done by the layout
        return FilterReply.NEUTRAL;
    }

    /**
     * Redact sensitive information from a log message.
     *
     * @param message the original log message
     * @return redacted message safe for logs
     */
    public static String redact(String message) {
        if (message == null) {
            return null;
        }

        // Order matters: keyword hex runs before the standalone 64-hex rule so the keyword stays
        // visible, and tokens are shortened before the IP rule runs over the remainder.
        String redacted = message;

        // Redact BOLT11 invoices
        Matcher bolt11Matcher = BOLT11_PATTERN.matcher(redacted);
        // StringBuffer is required because this Matcher appendReplacement overload accepts only
        // StringBuffer.
        StringBuffer sb = new StringBuffer();
        while (bolt11Matcher.find()) {
            String invoice = bolt11Matcher.group();
            // Keep first 8 chars for debugging, redact the rest
            String replacement = invoice.substring(0, Math.min(8, invoice.length())) + REDACTED;
            // quoteReplacement stops "$" or "\" in the matched text from being read as group
            // references.
            bolt11Matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        bolt11Matcher.appendTail(sb);
        redacted = sb.toString();

        // Redact hex secrets with keywords (64+ chars)
        // Only redact the secret value, not the keyword
        Matcher hexSecretMatcher = HEX_SECRET_PATTERN.matcher(redacted);
        sb = new StringBuffer();
        while (hexSecretMatcher.find()) {
            String fullMatch = hexSecretMatcher.group(0);
            String hexValue = hexSecretMatcher.group(1);
            // replace() swaps every occurrence of the hex value in the match, which here is only
            // the captured value since the keyword part cannot contain 64 hex characters.
            String replacement = fullMatch.replace(hexValue, REDACTED);
            hexSecretMatcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        hexSecretMatcher.appendTail(sb);
        redacted = sb.toString();

        // Redact Cashu tokens (preserve prefix for debugging)
        Matcher tokenMatcher = CASHU_TOKEN_PATTERN.matcher(redacted);
        sb = new StringBuffer();
        while (tokenMatcher.find()) {
            String token = tokenMatcher.group();
            // Keep first 8 chars for debugging, redact the rest
            String replacement = token.substring(0, Math.min(8, token.length())) + REDACTED;
            tokenMatcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        tokenMatcher.appendTail(sb);
        redacted = sb.toString();

        // Redact JWT tokens (preserve prefix for debugging)
        Matcher jwtMatcher = JWT_PATTERN.matcher(redacted);
        sb = new StringBuffer();
        while (jwtMatcher.find()) {
            String jwt = jwtMatcher.group();
            // Keep first 12 chars for debugging, redact the rest
            String replacement = jwt.substring(0, Math.min(12, jwt.length())) + REDACTED;
            jwtMatcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        jwtMatcher.appendTail(sb);
        redacted = sb.toString();

        // Redact standalone private keys (64-hex)
        redacted = PRIVATE_KEY_PATTERN.matcher(redacted).replaceAll(REDACTED);

        // Redact IP addresses
        redacted = IP_ADDRESS_PATTERN.matcher(redacted).replaceAll(REDACTED_IP);

        return redacted;
    }

}
