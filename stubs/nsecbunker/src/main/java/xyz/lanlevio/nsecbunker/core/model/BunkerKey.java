// Stand-in for the nsec-bunker-java model BunkerKey: a key held by the bunker, as listed by the admin API.
package xyz.lanlevio.nsecbunker.core.model;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class BunkerKey {
    String name;
    String pubkeyHex;
    String npub;
    boolean locked;
    String description;
}
