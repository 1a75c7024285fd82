// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import org.graylog2.contentpacks.model.constraints.Constraint;

import java.util.List;
import java.util.Set;

/** A content pack in its version 1 form: id, revision, what it needs and the entities it holds. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ContentPackV1(@JsonProperty("id") ModelId id,
                            @JsonProperty("rev") int revision,
                            @JsonProperty("name") String name,
                            @JsonProperty("summary") String summary,
                            @JsonProperty("description") String description,
                            @JsonProperty("vendor") String vendor,
                            @JsonProperty("constraints") Set<Constraint> constraints,
                            @JsonProperty("entities") List<JsonNode> entities) {
    @JsonProperty("v")
    public String version() {
        return "1";
    }
}
