// Stand-in for the host server's entity list sorting: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.resources.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The attribute an entity list is sorted by, and the direction. */
public record Sorting(@JsonProperty("id") String id, @JsonProperty("direction") Direction direction) {
    public enum Direction {
        ASC, DESC
    }

    public static Sorting create(String id, Direction direction) {
        return new Sorting(id, direction);
    }
}
