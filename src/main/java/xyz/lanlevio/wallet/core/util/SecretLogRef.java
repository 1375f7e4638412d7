package xyz.lanlevio.wallet.core.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Produces a short, non-reversible reference for Cashu secrets so log lines
 * can show <em>which</em> secret was in play without ever containing a
 * secret itself.
 *
 * <p>HMAC-SHA256 keyed with a per-process random key: stable within a run,
 * but unlinkable across runs, so a logged reference cannot be checked
 * offline against candidate secrets.
 */
public final class SecretLogRef {

    /**
     * The key exists only in memory for the life of the class. References change whenever the
     * process restarts.
     */
    private static final byte[] PROCESS_KEY = new byte[32];

    static {
        new SecureRandom().nextBytes(PROCESS_KEY);
    }

    private SecretLogRef() {
    }

    /** Reference for the raw secret bytes. Empty/null input never throws. */
    public static String of(byte[] secret) {
        if (secret == null || secret.length == 0) {
            return "(none)";
        }
        try {
            // A new Mac is created on every call because Mac instances are not thread-safe, and
            // this method may be called from any thread.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(PROCESS_KEY, "HmacSHA256"));
            byte[] tag = mac.doFinal(secret);
            // Only the first 4 bytes of the 32-byte tag are kept, which gives 8 hex characters.
            // That is enough to tell secrets apart within one log, but different secrets can still
            // share a reference.
            return HexFormat.of().formatHex(tag, 0, 4);
        } catch (GeneralSecurityException e) {
            // Degrade rather than throw from a log helper.
            return "(ref-unavailable)";
        }
    }

    /** Reference for a UTF-8 string secret. */
    public static String of(String secret) {
        return secret == null ? "(none)" : of(secret.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Coarse, payload-free label for the secret's shape: the kind string of
     * a NUT-10 well-known secret (the first element of its JSON array),
     * {@code bearer} for a plain secret. Pairs with {@link #of(byte[])}'s
     * ref for occurrence identity.
     */
    public static String kindOf(byte[] secret) {
        // The shortest input that can start with [" and still have room for a kind is 3 bytes.
        // Anything shorter is reported as unknown.
        if (secret == null || secret.length < 3) {
            return "unknown";
        }
        String s = new String(secret, StandardCharsets.UTF_8);
        if (!s.startsWith("[\"")) {
            return "bearer";
        }
        // The search starts at index 2, just after the opening [", and stops at the next quote.
        // For example, ["P2PK",...] yields P2PK. If there is no closing quote, the result is
        // malformed.
        int end = s.indexOf('"', 2);
        return end < 0 ? "malformed" : s.substring(2, end);
    }

    /** {@link #kindOf(byte[])} for a UTF-8 string secret. */
    public static String kindOf(String secret) {
        return secret == null ? "unknown" : kindOf(secret.getBytes(StandardCharsets.UTF_8));
    }
}
