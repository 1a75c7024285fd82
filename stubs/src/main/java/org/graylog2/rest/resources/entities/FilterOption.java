// Stand-in for the host server's entity list filter option: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.resources.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A value an entity list attribute can be filtered by, with its title. */
public record FilterOption(@JsonProperty("value") String value, @JsonProperty("title") String title) {
    public static FilterOption create(String value, String title) {
        return new FilterOption(value, title);
    }
}
