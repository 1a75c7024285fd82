// Stand-in for the host server's share capabilities: the server that loads the plug-ins is not part of this project.
package org.zennoren.security;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Capability {
    @JsonProperty("view") VIEW,
    @JsonProperty("manage") MANAGE,
    @JsonProperty("own") OWN
}
