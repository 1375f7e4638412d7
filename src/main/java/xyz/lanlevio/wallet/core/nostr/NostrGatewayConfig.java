/*
 * Builds an immutable set of three relay lists (unified, write-only and read-only) from
 * environment variables and an optional config.properties file under the wallet home. The
 * no-argument load() looks up the home directory through StoragePaths and hands it to load(Path).
 * For each list a non-blank environment variable wins over the property, and if both are absent
 * the list is empty. The compact constructor turns null lists into empty ones and copies the rest,
 * so later changes to the caller's lists do not reach the record.
 */
package xyz.lanlevio.wallet.core.nostr;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import xyz.lanlevio.wallet.core.StoragePaths;

public record NostrGatewayConfig(
        List<NostrRelayOption> relays,
        List<NostrRelayOption> writeRelays,
        List<NostrRelayOption> readRelays
) {
    public NostrGatewayConfig {
        relays = (relays == null) ? List.of() : List.copyOf(relays);
        writeRelays = (writeRelays == null) ? List.of() : List.copyOf(writeRelays);
        readRelays = (readRelays == null) ? List.of() : List.copyOf(readRelays);
    }
    
    /**
     * Constructor for a single relay list.
     */
    public NostrGatewayConfig(List<NostrRelayOption> relays) {
        this(relays, null, null);
    }
    
    /**
     * Check if segregated relay configuration is present.
     */
    public boolean hasSegregatedRelays() {
        // The unified list plays no part here; for example, setting only NOSTR_WRITE_RELAYS makes
        // this true even when the read list is empty.
        return !writeRelays.isEmpty() || !readRelays.isEmpty();
    }

    /**
     * Loads Nostr gateway configuration with precedence: env > config.properties > empty list.
     * Supports both unified relay list and segregated write/read relay lists.
     *
     * Unified configuration:
     *   - Env: NOSTR_RELAYS
     *   - Property: nostr.relays
     *
     * Segregated configuration:
     *   - Env: NOSTR_WRITE_RELAYS / NOSTR_READ_RELAYS
     *   - Property: nostr.write.relays / nostr.read.relays
     */
    public static NostrGatewayConfig load() {
        return load(StoragePaths.walletHome());
    }

    public static NostrGatewayConfig load(Path walletHome) {
        Properties props = new Properties();
        Path configPath = walletHome.resolve("config.properties");
        // A missing file is not an error: the properties stay empty, so only the environment
        // variables can supply relays.
        if (Files.exists(configPath)) {
            try (FileInputStream in = new FileInputStream(configPath.toFile())) {
                props.load(in);
            } catch (IOException e) {
                // A file that exists but cannot be read stops the whole load; the environment
                // variables are not consulted as a fallback.
                throw new IllegalStateException("Failed to load config.properties", e);
            }
        }
        
        // Load unified relay list
        String envRelays = System.getenv("NOSTR_RELAYS");
        String fileRelays = props.getProperty("nostr.relays");
        // A blank variable counts as unset, so NOSTR_RELAYS set to spaces falls through to
        // nostr.relays; a malformed entry makes parseList throw, and that exception is not caught
        // here.
        String relaySource = (envRelays != null && !envRelays.isBlank()) ? envRelays : fileRelays;
        List<NostrRelayOption> unifiedRelays = relaySource != null 
                ? NostrRelayOption.parseList(relaySource) 
                : Collections.emptyList();
        
        // Load segregated write relays
        String envWriteRelays = System.getenv("NOSTR_WRITE_RELAYS");
        String fileWriteRelays = props.getProperty("nostr.write.relays");
        String writeSource = (envWriteRelays != null && !envWriteRelays.isBlank()) 
                ? envWriteRelays 
                : fileWriteRelays;
        List<NostrRelayOption> writeRelays = writeSource != null 
                ? NostrRelayOption.parseList(writeSource) 
                : Collections.emptyList();
        
        // Load segregated read relays
        String envReadRelays = System.getenv("NOSTR_READ_RELAYS");
        String fileReadRelays = props.getProperty("nostr.read.relays");
        String readSource = (envReadRelays != null && !envReadRelays.isBlank()) 
                ? envReadRelays 
                : fileReadRelays;
        List<NostrRelayOption> readRelays = readSource != null 
                ? NostrRelayOption.parseList(readSource) 
                : Collections.emptyList();
        
        // Collections.emptyList() results are copied by the compact constructor like any other
        // list.
        return new NostrGatewayConfig(unifiedRelays, writeRelays, readRelays);
    }
}
