// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.model.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.contentpacks.model.constraints.Constraint;

import java.util.Set;

/** A content pack entity in its version 1 form: id, type, what it needs and its data. */
public record EntityV1(@JsonProperty("id") ModelId id,
                       @JsonProperty("type") ModelType type,
                       @JsonProperty("constraints") Set<Constraint> constraints,
                       @JsonProperty("data") JsonNode data) implements Entity {
    @JsonProperty("v")
    public String version() {
        return "1";
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ModelId id;
        private ModelType type;
        private Set<Constraint> constraints = Set.of();
        private JsonNode data;

        public Builder id(ModelId id) {
            this.id = id;
            return this;
        }

        public Builder type(ModelType type) {
            this.type = type;
            return this;
        }

        public Builder constraints(Set<Constraint> constraints) {
            this.constraints = constraints;
            return this;
        }

        public Builder data(JsonNode data) {
            this.data = data;
            return this;
        }

        public EntityV1 build() {
            return new EntityV1(id, type, constraints, data);
        }
    }
}
