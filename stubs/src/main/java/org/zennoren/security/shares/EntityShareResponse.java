// Stand-in for the host server's share response: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.shares;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.zennoren.grn.GRN;

import java.util.Set;

/** The grantees an entity can be shared with. */
public record EntityShareResponse(@JsonProperty("available_grantees") Set<AvailableGrantee> availableGrantees) {
    public record AvailableGrantee(@JsonProperty("id") GRN grn, @JsonProperty("type") String type, @JsonProperty("title") String title) {
        public static AvailableGrantee create(GRN grn, String type, String title) {
            return new AvailableGrantee(grn, type, title);
        }
    }
}
