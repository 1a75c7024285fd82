// Stand-in for the host server's share capabilities: the server that loads the plug-ins is not part of this project.
package org.zennoren.security;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Capability {
    @JsonProperty("view") VIEW,
    @JsonProperty("manage") MANAGE,
    @JsonProperty("own") OWN;

    /** The id that requests and responses name the capability with: "view", "manage", "own". */
    public String toId() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Higher for stronger capabilities: view 1, manage 2, own 3. */
    public int priority() {
        return ordinal() + 1;
    }
}
