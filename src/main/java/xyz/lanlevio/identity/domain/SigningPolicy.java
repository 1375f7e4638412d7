package xyz.lanlevio.identity.domain;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * A named set of {@link PolicyRule}s that limits what a bunker key may be used for.
 * <p>
 * A policy is valid while it is active and not expired. Instances are immutable; the
 * {@code add...}/{@code with...} methods return copies.
 * </p>
 */
public class SigningPolicy {
    private final String id;
    private final String name;
    private final String description;
    private final List<PolicyRule> rules;
    private final Instant createdAt;
    private final Instant expiresAt;
    private final boolean active;

    /**
     * Creates a new active policy without rules or expiry, with a random ID.
     *
     * @param name        the policy name
     * @param description optional description
     */
    public SigningPolicy(String name, String description) {
        // The new policy gets a fresh random ID and is created now, active, with no rules and no
        // expiry.
        this(UUID.randomUUID().toString(), name, description, List.of(), Instant.now(), null, true);
    }

    /**
     * Creates a policy with all attributes.
     */
    public SigningPolicy(String id, String name, String description, List<PolicyRule> rules,
                         Instant createdAt, Instant expiresAt, boolean active) {
        // Unlike name and createdAt, the ID may be null; equals and hashCode then treat all
        // null-ID policies as equal.
        this.id = id;
        this.name = Objects.requireNonNull(name, "Policy name cannot be null");
        this.description = description;
        // A null rule list becomes empty. The copy keeps later changes to the caller's list out,
        // and List.copyOf throws on a null rule.
        this.rules = rules != null ? List.copyOf(rules) : List.of();
        this.createdAt = Objects.requireNonNull(createdAt, "Created timestamp cannot be null");
        this.expiresAt = expiresAt;
        this.active = active;
    }

    public SigningPolicy addRule(PolicyRule rule) {
        Objects.requireNonNull(rule, "Rule cannot be null");
        // The new rule goes last, after all existing rules; this policy is left unchanged.
        List<PolicyRule> newRules = new ArrayList<>(rules);
        newRules.add(rule);
        return new SigningPolicy(id, name, description, newRules, createdAt, expiresAt, active);
    }

    /**
     * Returns a copy that expires the given duration from now.
     */
    public SigningPolicy withExpiration(Duration duration) {
        // The expiry is counted from this call, not from createdAt. A negative duration yields a
        // policy that is already expired, and a null duration throws.
        return new SigningPolicy(id, name, description, rules, createdAt, Instant.now().plus(duration), active);
    }

    public boolean isExpired() {
        // No expiry means never expired. At the exact expiry instant the policy still counts as
        // not expired, because isAfter is strict.
        return expiresAt != null && Instant.now().isAfter(expiresAt);
    }

    public boolean isValid() {
        // Validity needs both conditions: an inactive policy is invalid even before its expiry.
        return active && !isExpired();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    public List<PolicyRule> getRules() {
        return rules;
    }

    public int getRuleCount() {
        return rules.size();
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Optional<Instant> getExpiresAt() {
        return Optional.ofNullable(expiresAt);
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the ID, so copies made by addRule or withExpiration equal the
        // original.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(id, ((SigningPolicy) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "SigningPolicy{id='" + id + "', name='" + name + "', rules=" + rules.size() +
                ", active=" + active + ", expiresAt=" + expiresAt + '}';
    }
}
