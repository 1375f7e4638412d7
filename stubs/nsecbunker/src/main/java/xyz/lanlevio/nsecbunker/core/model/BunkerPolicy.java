// Stand-in for the nsec-bunker-java model BunkerPolicy: a named rule set stored by the bunker.
package xyz.lanlevio.nsecbunker.core.model;

import java.time.Instant;
import java.util.List;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

@Value
@Builder(toBuilder = true)
public class BunkerPolicy {
    String id;
    String name;
    String description;
    Instant createdAt;
    Instant expiresAt;
    boolean active;
    @Singular
    List<PolicyRule> rules;

    public boolean hasRules() {
        return rules != null && !rules.isEmpty();
    }
}
