package xyz.lanlevio.wallet.core.nostr;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Configuration for a single Nostr relay. Supports both legacy string configuration (relay.url?auth=true or relay.url!auth)
 * and legacy holder parsing (relay.url|auth). By default, relays support both read and write operations.
 */
public record NostrRelayOption(String url, boolean requiresAuth, boolean readOnly, boolean writeOnly) {
    
    public NostrRelayOption {
        // Validate that a relay can't be both read-only and write-only
        if (readOnly && writeOnly) {
            throw new IllegalArgumentException("Relay cannot be both readOnly and writeOnly: " + url);
        }
    }
    
    /**
     * Constructor defaulting to both read and write.
     */
    public NostrRelayOption(String url, boolean requiresAuth) {
        this(url, requiresAuth, false, false);
    }
    
    /**
     * Check if this relay can be used for write operations (publishing events).
     */
    public boolean canWrite() {
        // Write-only relays are also writable; only readOnly removes the ability to write.
        return !readOnly;
    }
    
    /**
     * Check if this relay can be used for read operations (subscribing to events).
     */
    public boolean canRead() {
        return !writeOnly;
    }

    /**
     * Parses a comma separated list of relay options. Supported formats:
     * - wss://relay.example.com
     * - wss://relay.example.com?auth=true
     * - wss://relay.legacy.example.com|auth
     * - wss://relay.legacy.example.com!auth
     * - wss://relay.legacy.example.com!noauth
     * - wss://relay.legacy.example.com|read (read-only)
     * - wss://relay.legacy.example.com|write (write-only)
     * - wss://relay.legacy.example.com?access=read (read-only)
     * - wss://relay.legacy.example.com?access=write (write-only)
     *
     * By default, relays support both read and write operations and do not require authentication.
     */
    public static List<NostrRelayOption> parseList(String raw) {
        if (raw == null || raw.isBlank()) {
            return Collections.emptyList();
        }
        // Commas split entries before parsing, so a relay URL containing a comma cannot be
        // expressed.
        String[] entries = raw.split(",");
        List<NostrRelayOption> options = new ArrayList<>();
        for (String entry : entries) {
            String trimmed = entry.trim();
            // Empty entries such as in "a,,b" or a trailing comma are skipped.
            if (trimmed.isEmpty()) {
                continue;
            }
            options.add(parse(trimmed));
        }
        return options;
    }

    public static NostrRelayOption parse(String raw) {
        String candidate = raw.trim();
        boolean auth = false;
        boolean readOnly = false;
        boolean writeOnly = false;

        // Parse legacy holder formats (possibly repeated modifiers) (|auth, |read, |write, etc.)
        int pipeIndex = candidate.lastIndexOf('|');
        while (pipeIndex > candidate.indexOf("://")) {
            String suffix = candidate.substring(pipeIndex + 1).trim().toLowerCase();
            candidate = candidate.substring(0, pipeIndex);
            if (suffix.equals("auth") || suffix.equals("auth=true") || suffix.equals("true")) {
                auth = true;
            } else if (suffix.equals("noauth") || suffix.equals("auth=false") || suffix.equals("false")) {
                auth = false;
            } else if (suffix.equals("read") || suffix.equals("readonly") || suffix.equals("read-only")) {
                readOnly = true;
            } else if (suffix.equals("write") || suffix.equals("writeonly") || suffix.equals("write-only")) {
                writeOnly = true;
            }
            pipeIndex = candidate.lastIndexOf('|');
        }
        
        // Check for legacy access suffix (!auth, !noauth, !read, !write)
        if (candidate.endsWith("!auth")) {
            candidate = candidate.substring(0, candidate.length() - 5);
            auth = true;
        } else if (candidate.endsWith("!noauth")) {
            candidate = candidate.substring(0, candidate.length() - 7);
            auth = false;
        } else if (candidate.endsWith("!read")) {
            candidate = candidate.substring(0, candidate.length() - 5);
            readOnly = true;
        } else if (candidate.endsWith("!write")) {
            candidate = candidate.substring(0, candidate.length() - 6);
            writeOnly = true;
        }

        URI uri = URI.create(candidate);
        String scheme = uri.getScheme();
        if (scheme == null || (!scheme.equalsIgnoreCase("ws") && !scheme.equalsIgnoreCase("wss"))) {
            throw new IllegalArgumentException("Relay URL must use ws:// or wss:// scheme: " + raw);
        }
        if (uri.getHost() == null || uri.getHost().isBlank()) {
            throw new IllegalArgumentException("Relay URL must include a host: " + raw);
        }
        boolean queryAuth = false;
        String query = uri.getQuery();
        if (query != null) {
            for (String part : query.split("&")) {
                // Parts without exactly one '=' are ignored, for example "auth" or "a=b=c".
                String[] kv = part.split("=");
                if (kv.length != 2) {
                    continue;
                }
                String key = kv[0].toLowerCase();
                String value = kv[1].toLowerCase();
                if (key.equals("auth")) {
                    // Query auth is ORed with suffix auth, so "?auth=false" cannot clear an auth
                    // flag set by "|auth".
                    queryAuth = value.equals("true") || value.equals("1");
                } else if (key.equals("access")) {
                    if (value.equals("read") || value.equals("readonly")) {
                        readOnly = true;
                    } else if (value.equals("write") || value.equals("writeonly")) {
                        writeOnly = true;
                    }
                }
            }
        }
        boolean requiresAuth = auth || queryAuth;
        return new NostrRelayOption(stripQuery(uri), requiresAuth, readOnly, writeOnly);
    }

    private static String stripQuery(URI uri) {
        URI normalized = URI.create(uri.getScheme() + "://" + uri.getAuthority() + (uri.getPath() != null ? uri.getPath() : ""));
        return normalized.toString();
    }
}
