// Stand-in for the host server's entity source record: the server that loads the plug-ins is not part of this project.
package org.graylog2.database.entities.source;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Where an entity came from (e.g. a content pack) and its id there. */
public record EntitySource(@JsonProperty("source") String source, @JsonProperty("entity_id") String entityId) {
}
