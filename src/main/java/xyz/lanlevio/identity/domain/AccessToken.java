package xyz.lanlevio.identity.domain;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Represents an NC (Nostr Connect) access token with an associated policy.
 * <p>
 * Each token is bound to a specific key and client and can be scoped to an
 * optional policy. Tokens can have expiration times and usage limits.
 * </p>
 * <p>
 * This is a domain model that tracks the token lifecycle and validates constraints.
 * </p>
 *
 */
public class AccessToken {
    private final String id;
    private final String token;
    private final String keyName;
    private final String keyNpub;
    private final String clientName;
    private final String policyId;
    private final String policyName;
    private final String relay;
    private final Instant createdAt;
    private final Instant expiresAt;
    private Instant lastUsedAt;
    private long usageCount;
    private final Long maxUsage;
    private boolean revoked;

    /**
     * Constructs a new access token.
     * <p>
     * Use builder methods to configure optional attributes after construction.
     * </p>
     *
     * @param keyName name of the key this token grants access to
     * @param clientName name of the client authorized to use this token
     */
    public AccessToken(String keyName, String clientName) {
        // A new token starts with a random ID and secret, the current time, no usage, no limit,
        // and is not revoked.
        this(
            UUID.randomUUID().toString(),
            generateSecureToken(),
            keyName,
            null,
            clientName,
            null,
            null,
            null,
            Instant.now(),
            null,
            null,
            0L,
            null,
            false
        );
    }

    /**
     * Constructs an access token with all attributes.
     *
     * @param id unique identifier for this token instance
     * @param token the actual secret token string
     * @param keyName name of the key this token grants access to
     * @param keyNpub bech32-encoded public key of the signing key
     * @param clientName name of the client authorized to use this token
     * @param policyId optional policy ID defining allowed operations
     * @param policyName optional policy name (for display purposes)
     * @param relay optional relay URL for NC connection
     * @param createdAt timestamp when this token was created
     * @param expiresAt optional timestamp when this token expires
     * @param lastUsedAt optional timestamp of last use
     * @param usageCount number of times this token has been used
     * @param maxUsage optional maximum number of times token can be used
     * @param revoked whether token has been revoked
     */
    public AccessToken(String id, String token, String keyName, String keyNpub,
                      String clientName, String policyId, String policyName,
                      String relay, Instant createdAt, Instant expiresAt,
                      Instant lastUsedAt, long usageCount, Long maxUsage, boolean revoked) {
        // The constructor enforces every invariant, so each with... copy re-runs the checks;
        // withMaxUsage(0) throws IllegalArgumentException.
        this.id = Objects.requireNonNull(id, "Token ID cannot be null");
        this.token = Objects.requireNonNull(token, "Token string cannot be null");
        this.keyName = validateKeyName(keyName);
        this.keyNpub = keyNpub; // Can be null initially
        this.clientName = validateClientName(clientName);
        this.policyId = policyId;
        this.policyName = policyName;
        this.relay = relay;
        this.createdAt = Objects.requireNonNull(createdAt, "Created timestamp cannot be null");
        this.expiresAt = expiresAt;
        this.lastUsedAt = lastUsedAt;
        this.usageCount = usageCount;
        this.maxUsage = maxUsage;
        this.revoked = revoked;

        // These checks come after the fields are assigned, but a failed check throws, so no
        // instance with bad values escapes.
        if (maxUsage != null && maxUsage <= 0) {
            throw new IllegalArgumentException("maxUsage must be positive if specified");
        }
        if (usageCount < 0) {
            throw new IllegalArgumentException("usageCount cannot be negative");
        }
    }

    /**
     * Generates a cryptographically secure random token.
     *
     * @return hex-encoded token string (64 characters = 32 bytes)
     */
    private static String generateSecureToken() {
        // 32 random bytes become a 64-character lowercase hex secret, two characters per byte.
        byte[] bytes = new byte[32]; // 256 bits
        new SecureRandom().nextBytes(bytes);

        // Convert to hex string
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints a signed byte as its unsigned two-digit value, so byte -1 gives "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String validateKeyName(String keyName) {
        Objects.requireNonNull(keyName, "Key name cannot be null");
        // Names are stored trimmed, so " alice " and "alice" give the same keyName.
        String trimmed = keyName.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Key name cannot be empty");
        }
        return trimmed;
    }

    private static String validateClientName(String clientName) {
        Objects.requireNonNull(clientName, "Client name cannot be null");
        String trimmed = clientName.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Client name cannot be empty");
        }
        // The 100-character limit applies after trimming.
        if (trimmed.length() > 100) {
            throw new IllegalArgumentException("Client name cannot exceed 100 characters");
        }
        return trimmed;
    }

    /**
     * Sets the public key for this token.
     *
     * @param npub bech32-encoded public key
     * @return copy of this token with the given public key
     */
    public AccessToken withKeyNpub(String npub) {
        return new AccessToken(
            this.id,
            this.token,
            this.keyName,
            npub,
            this.clientName,
            this.policyId,
            this.policyName,
            this.relay,
            this.createdAt,
            this.expiresAt,
            this.lastUsedAt,
            this.usageCount,
            this.maxUsage,
            this.revoked
        );
    }

    /**
     * Sets the policy for this token with name.
     *
     * @param policyId policy ID
     * @param policyName policy name (for display)
     * @return copy of this token with the given policy
     */
    public AccessToken withPolicy(String policyId, String policyName) {
        return new AccessToken(
            this.id,
            this.token,
            this.keyName,
            this.keyNpub,
            this.clientName,
            policyId,
            policyName,
            this.relay,
            this.createdAt,
            this.expiresAt,
            this.lastUsedAt,
            this.usageCount,
            this.maxUsage,
            this.revoked
        );
    }

    /**
     * Sets the policy ID for this token.
     * <p>
     * Convenience method that keeps the current policy name.
     * </p>
     *
     * @param policyId policy ID
     * @return copy of this token with the given policy ID
     */
    public AccessToken withPolicyId(String policyId) {
        // Replaces only the ID and keeps the current display name, even if it belonged to a
        // different policy.
        return withPolicy(policyId, policyName);
    }

    /**
     * Sets the relay URL for this token.
     *
     * @param relayUrl relay URL
     * @return copy of this token with the given relay
     */
    public AccessToken withRelay(String relayUrl) {
        return new AccessToken(
            this.id,
            this.token,
            this.keyName,
            this.keyNpub,
            this.clientName,
            this.policyId,
            this.policyName,
            relayUrl,
            this.createdAt,
            this.expiresAt,
            this.lastUsedAt,
            this.usageCount,
            this.maxUsage,
            this.revoked
        );
    }

    /**
     * Sets the expiration time.
     *
     * @param expiry expiration timestamp
     * @return copy of this token with the given expiration
     */
    public AccessToken withExpiresAt(Instant expiry) {
        return new AccessToken(
            this.id,
            this.token,
            this.keyName,
            this.keyNpub,
            this.clientName,
            this.policyId,
            this.policyName,
            this.relay,
            this.createdAt,
            expiry,
            this.lastUsedAt,
            this.usageCount,
            this.maxUsage,
            this.revoked
        );
    }

    /**
     * Sets the expiration duration from now.
     *
     * @param duration duration from now
     * @return copy of this token with the resulting expiration
     */
    public AccessToken withExpiration(Duration duration) {
        // The expiry is fixed when this is called; calling it twice with the same duration gives
        // two different instants.
        return withExpiresAt(Instant.now().plus(duration));
    }

    /**
     * Sets the maximum usage limit.
     *
     * @param limit maximum number of times token can be used
     * @return copy of this token with the given usage limit
     */
    public AccessToken withMaxUsage(long limit) {
        return new AccessToken(
            this.id,
            this.token,
            this.keyName,
            this.keyNpub,
            this.clientName,
            this.policyId,
            this.policyName,
            this.relay,
            this.createdAt,
            this.expiresAt,
            this.lastUsedAt,
            this.usageCount,
            limit,
            this.revoked
        );
    }

    /**
     * Records a usage of this token.
     * <p>
     * Updates last used timestamp and increments usage counter.
     * </p>
     *
     * @throws IllegalStateException if the usage limit is reached
     */
    public void recordUsage() {
        // Once the limit is reached the count stops rising; with maxUsage 3, the fourth call
        // throws and usageCount stays 3.
        if (isUsageLimitReached()) {
            throw new IllegalStateException("Token usage limit reached");
        }

        // Only this method and revoke change state; both mutate this instance, whereas the with...
        // methods return copies.
        this.lastUsedAt = Instant.now();
        this.usageCount++;
    }

    /**
     * Revokes this token.
     * <p>
     * Once revoked, the token is no longer valid even if it hasn't expired.
     * </p>
     */
    public void revoke() {
        this.revoked = true;
    }

    /**
     * Checks if this token is currently valid.
     *
     * @return true if token is not revoked, not expired, and usage limit not reached
     */
    public boolean isValid() {
        return !revoked && !isExpired() && !isUsageLimitReached();
    }

    /**
     * Checks if this token has expired.
     *
     * @return true if expiration time has passed
     */
    public boolean isExpired() {
        // Expiry is exclusive: at exactly expiresAt the token is not yet expired.
        return expiresAt != null && Instant.now().isAfter(expiresAt);
    }

    /**
     * Checks if the usage limit has been reached.
     *
     * @return true if max usage is set and usage count >= max usage
     */
    public boolean isUsageLimitReached() {
        return maxUsage != null && usageCount >= maxUsage;
    }

    /**
     * Gets the time remaining until this token expires.
     *
     * @return optional duration until expiration (empty if no expiration)
     */
    public Optional<Duration> getTimeUntilExpiration() {
        if (expiresAt == null) {
            return Optional.empty();
        }
        Duration remaining = Duration.between(Instant.now(), expiresAt);
        // Once expired this gives Duration.ZERO, never a negative value.
        return Optional.of(remaining.isNegative() ? Duration.ZERO : remaining);
    }

    /**
     * Gets the number of uses remaining for this token.
     *
     * @return optional remaining uses (empty if no usage limit)
     */
    public Optional<Long> getRemainingUsage() {
        if (maxUsage == null) {
            return Optional.empty();
        }
        // Clamped at zero; usageCount is not checked against maxUsage on construction, so it could
        // be larger.
        return Optional.of(Math.max(0L, maxUsage - usageCount));
    }

    /**
     * Checks if this token has a policy attached.
     *
     * @return true if policy ID is set
     */
    public boolean hasPolicy() {
        return policyId != null;
    }

    /**
     * Checks if this token has usage limits.
     *
     * @return true if max usage is set
     */
    public boolean hasUsageLimit() {
        return maxUsage != null;
    }

    /**
     * Gets the connection string for this token.
     * <p>
     * Format: bunker://npub?relay=wss://relay.url&secret=token
     * </p>
     *
     * @return optional connection string (empty if keyNpub or relay not set)
     */
    public Optional<String> getConnectionString() {
        if (keyNpub == null || relay == null) {
            return Optional.empty();
        }
        // The values are inserted as they are, with no URL encoding.
        return Optional.of(String.format("bunker://%s?relay=%s&secret=%s",
            keyNpub, relay, token));
    }

    /**
     * Gets the full token string.
     * <p>
     * Alias for {@link #getToken()}.
     * </p>
     *
     * @return full token string
     */
    public String getFullToken() {
        return token;
    }

    // Getters

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getKeyName() {
        return keyName;
    }

    public Optional<String> getKeyNpub() {
        return Optional.ofNullable(keyNpub);
    }

    public String getClientName() {
        return clientName;
    }

    public Optional<String> getPolicyId() {
        return Optional.ofNullable(policyId);
    }

    public Optional<String> getPolicyName() {
        return Optional.ofNullable(policyName);
    }

    public Optional<String> getRelay() {
        return Optional.ofNullable(relay);
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Optional<Instant> getExpiresAt() {
        return Optional.ofNullable(expiresAt);
    }

    public Optional<Instant> getLastUsedAt() {
        return Optional.ofNullable(lastUsedAt);
    }

    public long getUsageCount() {
        return usageCount;
    }

    public Optional<Long> getMaxUsage() {
        return Optional.ofNullable(maxUsage);
    }

    public boolean isRevoked() {
        return revoked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AccessToken that = (AccessToken) o;
        // Equality and hashing use only the ID, so two copies from the with... methods are equal
        // whatever they changed.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        // The secret is left out of toString.
        return "AccessToken{" +
                "id='" + id + '\'' +
                ", keyName='" + keyName + '\'' +
                ", clientName='" + clientName + '\'' +
                ", policy=" + (policyId != null ? policyName : "none") +
                ", valid=" + isValid() +
                ", revoked=" + revoked +
                ", usage=" + usageCount + (maxUsage != null ? "/" + maxUsage : "") +
                ", expiresAt=" + expiresAt +
                '}';
    }
}
