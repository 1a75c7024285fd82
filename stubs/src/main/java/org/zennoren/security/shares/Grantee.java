// Stand-in for the host server's share model: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.shares;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.zennoren.grn.GRN;

/** A user or team that grants can name, with its GRN type and title. */
public record Grantee(@JsonProperty("id") GRN grn, @JsonProperty("type") String type, @JsonProperty("title") String title) {
    public static Grantee of(GRN grn) {
        return new Grantee(grn, grn.type(), grn.entity());
    }
}
