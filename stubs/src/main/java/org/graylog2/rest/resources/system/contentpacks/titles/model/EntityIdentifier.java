// Stand-in for the host server's entity titles: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.resources.system.contentpacks.titles.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/** An entity by id and type (the collection it is stored in, e.g. "users"). */
public record EntityIdentifier(@JsonProperty("id") String id, @JsonProperty("type") String type) {
}
