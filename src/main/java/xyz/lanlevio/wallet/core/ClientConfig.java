package xyz.lanlevio.wallet.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Client-side configuration for API version negotiation and other settings.
 */
public final class ClientConfig {
    private ClientConfig() {}

    /**
     * Returns the desired API version to use for mint endpoints, e.g. "v1".
     * Override via env var WALLET_API_VERSION or config file property apiVersion=v1
     */
    public static String apiVersion() {
        // An environment value wins over the config file; only a blank or unset variable falls
        // through to the file.
        String env = System.getenv("WALLET_API_VERSION");
        if (env != null && !env.isBlank()) return normalizeVersion(env);
        Path path = StoragePaths.configFile();
        if (Files.exists(path)) {
            Properties p = new Properties();
            try (FileInputStream is = new FileInputStream(path.toFile())) {
                p.load(is);
                String v = p.getProperty("apiVersion");
                // A present file without apiVersion yields the default directly rather than
                // consulting anything else.
                if (v == null || v.isBlank()) return "v1";
                return normalizeVersion(v);
            } catch (IOException e) {
                // fall through to default
            }
        }
        return "v1";
    }

    /**
     * Always returns a single leading slash, since apiVersion strips one; e.g. "/v2" in config
     * gives "v2", then "/v2".
     */
    public static String apiPrefix() {
        String v = apiVersion();
        return v.startsWith("/") ? v : ("/" + v);
    }

    /**
     * Optional expected mint id from config/env.
     * Sources (in order):
     *  - Env var WALLET_MINT_ID
     *  - Config property mintId=...
     */
    public static String mintId() {
        // Unlike apiVersion, an I/O failure here returns null instead of a default, so callers
        // must treat null as "no expected mint".
        String env = System.getenv("WALLET_MINT_ID");
        if (env != null && !env.isBlank()) return env.trim();
        Path path = StoragePaths.configFile();
        if (Files.exists(path)) {
            Properties p = new Properties();
            try (FileInputStream is = new FileInputStream(path.toFile())) {
                p.load(is);
                String v = p.getProperty("mintId");
                if (v == null || v.isBlank()) return null;
                return v.trim();
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Strips surrounding whitespace and at most one leading slash: " //v1 " becomes "/v1".
     */
    private static String normalizeVersion(String v) {
        v = v.trim();
        if (v.startsWith("/")) v = v.substring(1);
        return v;
    }
}
