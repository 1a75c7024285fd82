// Stand-in for the host server's share request: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.shares;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.zennoren.grn.GRN;
import org.zennoren.security.Capability;

import java.util.Map;
import java.util.Optional;

/** The grantees that are to hold a capability on an entity (absent: leave the shares as they are). */
public record EntityShareRequest(@JsonProperty("selected_grantee_capabilities") Map<GRN, Capability> grantees,
                                 @JsonProperty("selected_collections") java.util.Set<String> collections) {
    public EntityShareRequest(Map<GRN, Capability> grantees) {
        this(grantees, null);
    }

    /** The collections the entity is to be added to (absent: none named). */
    public Optional<java.util.Set<String>> selectedCollections() {
        return Optional.ofNullable(collections);
    }

    /** A request that leaves the shares as they are. */
    public static final EntityShareRequest EMPTY = new EntityShareRequest(null);

    /** Whether the request names no grantees. */
    public boolean isEmpty() {
        return grantees == null || grantees.isEmpty();
    }

    public Optional<Map<GRN, Capability>> selectedGranteeCapabilities() {
        return Optional.ofNullable(grantees);
    }
}
