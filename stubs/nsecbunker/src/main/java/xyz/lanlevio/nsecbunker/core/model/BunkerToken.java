// Stand-in for the nsec-bunker-java model of an access token: the secret of a bunker:// connection string.
package xyz.lanlevio.nsecbunker.core.model;

import java.time.Instant;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
public class BunkerToken {
    String id;
    String token;
    String keyName;
    String keyNpub;
    String clientName;
    String policyId;
    String policyName;
    Instant createdAt;
    Instant expiresAt;
    boolean revoked;
}
