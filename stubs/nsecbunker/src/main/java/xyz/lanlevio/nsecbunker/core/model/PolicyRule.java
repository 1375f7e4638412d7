// Stand-in for the nsec-bunker-java model PolicyRule: allows or denies a NIP-46 method or an event kind.
package xyz.lanlevio.nsecbunker.core.model;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class PolicyRule {
    RuleType type;
    String method;
    Integer eventKind;
    Long maxUsage;
    long currentUsage;
    String description;

    public boolean isAllow() {
        return type == RuleType.ALLOW;
    }

    public boolean hasUsageLimit() {
        return maxUsage != null;
    }

    public enum RuleType {
        ALLOW,
        DENY
    }
}
