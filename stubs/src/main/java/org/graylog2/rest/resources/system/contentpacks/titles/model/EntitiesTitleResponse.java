// Stand-in for the host server's entity titles: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.resources.system.contentpacks.titles.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** The titles found, one per entity the user may read. */
public record EntitiesTitleResponse(@JsonProperty("entities") List<EntityTitleResponse> entities) {
}
