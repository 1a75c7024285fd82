// Stand-in for the host server's grant store: the server that loads the plug-ins is not part of this project.
package org.zennoren.security;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.zennoren.grn.GRN;

/** One grant: the grantee holds the capability on the target. */
public record GrantDTO(@JsonProperty("grantee") GRN grantee,
                       @JsonProperty("capability") Capability capability,
                       @JsonProperty("target") GRN target) {
}
