// Stand-in for the host server's entity titles: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.resources.system.contentpacks.titles.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The title of one entity. */
public record EntityTitleResponse(@JsonProperty("id") String id, @JsonProperty("type") String type, @JsonProperty("title") String title) {
}
