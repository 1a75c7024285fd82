// Stand-in for the host server's lookup cache configuration: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.lookup;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** The configuration of a lookup cache, a Jackson subtype named by its type. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface LookupCacheConfiguration {
    @JsonProperty("type")
    String type();
}
