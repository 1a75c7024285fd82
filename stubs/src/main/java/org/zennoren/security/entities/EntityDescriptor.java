// Stand-in for the host server's entity descriptor: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.zennoren.grn.GRN;

public record EntityDescriptor(@JsonProperty("id") GRN id, @JsonProperty("type") String type, @JsonProperty("title") String title) {
    public static EntityDescriptor create(GRN id, String title) {
        return new EntityDescriptor(id, id.type(), title);
    }
}
