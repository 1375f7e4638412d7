/*
 * An immutable allow-or-deny rule that targets exactly one of a method name or an event kind,
 * since each static factory sets one and leaves the other null. The with* methods return a copy
 * with one field replaced, keeping the original unchanged. The private constructor is the only
 * place values are validated, so every copy passes the same usage-limit check.
 */
package xyz.lanlevio.identity.domain;

import java.util.Objects;
import java.util.Optional;

/**
 * A rule of a signing policy: allows or denies one NIP-46 method (e.g. "sign_event",
 * "nip44_encrypt", "*" for all) or one event kind, optionally with a usage limit.
 */
public final class PolicyRule {
    private final boolean allow;
    private final String method;
    private final Integer eventKind;
    private final Long maxUsage;
    /**
     * Not checked against maxUsage here, so a usage above the limit is accepted.
     */
    private final long currentUsage;
    private final String description;

    private PolicyRule(boolean allow, String method, Integer eventKind, Long maxUsage,
                       long currentUsage, String description) {
        // A null limit means unlimited, while zero or a negative limit throws; so withMaxUsage(0)
        // fails instead of blocking all use.
        if (maxUsage != null && maxUsage <= 0) {
            throw new IllegalArgumentException("maxUsage must be positive if specified");
        }
        this.allow = allow;
        this.method = method;
        this.eventKind = eventKind;
        this.maxUsage = maxUsage;
        this.currentUsage = currentUsage;
        this.description = description;
    }

    public static PolicyRule allowMethod(String method) {
        return new PolicyRule(true, Objects.requireNonNull(method, "Method cannot be null"), null, null, 0, null);
    }

    public static PolicyRule denyMethod(String method) {
        return new PolicyRule(false, Objects.requireNonNull(method, "Method cannot be null"), null, null, 0, null);
    }

    public static PolicyRule allowEventKind(int kind) {
        // The int kind is boxed, so eventKind is never null for kind rules.
        return new PolicyRule(true, null, kind, null, 0, null);
    }

    public static PolicyRule denyEventKind(int kind) {
        return new PolicyRule(false, null, kind, null, 0, null);
    }

    public PolicyRule withMaxUsage(long limit) {
        // Keeps the current usage count, so limiting a rule that already has usage 3 gives
        // 3/limit.
        return new PolicyRule(allow, method, eventKind, limit, currentUsage, description);
    }

    public PolicyRule withCurrentUsage(long usage) {
        return new PolicyRule(allow, method, eventKind, maxUsage, usage, description);
    }

    public PolicyRule withDescription(String newDescription) {
        return new PolicyRule(allow, method, eventKind, maxUsage, currentUsage, newDescription);
    }

    public boolean isAllow() {
        return allow;
    }

    public Optional<String> getMethod() {
        return Optional.ofNullable(method);
    }

    public Optional<Integer> getEventKind() {
        return Optional.ofNullable(eventKind);
    }

    public Optional<Long> getMaxUsage() {
        return Optional.ofNullable(maxUsage);
    }

    public long getCurrentUsage() {
        return currentUsage;
    }

    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    @Override
    public String toString() {
        // Description is omitted; allowEventKind(1).withMaxUsage(10).withCurrentUsage(3) prints
        // "PolicyRule{allow kind=1 usage=3/10}", and usage is shown only when a limit exists.
        return "PolicyRule{" + (allow ? "allow" : "deny") +
                (method != null ? " method=" + method : "") +
                (eventKind != null ? " kind=" + eventKind : "") +
                (maxUsage != null ? " usage=" + currentUsage + "/" + maxUsage : "") +
                '}';
    }
}
