// Stand-in for the host server's entity source record: the server that loads the plug-ins is not part of this project.
package org.graylog2.database.entities.source;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Where an entity came from (e.g. a content pack), its id and, where known, its type. */
public record EntitySource(@JsonProperty("source") String source,
                           @JsonProperty("entity_id") String entityId,
                           @JsonProperty("entity_type") @JsonInclude(JsonInclude.Include.NON_NULL) String entityType) {
    public EntitySource(String source, String entityId) {
        this(source, entityId, null);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String source;
        private String entityId;
        private String entityType;

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder entityId(String entityId) {
            this.entityId = entityId;
            return this;
        }

        public Builder entityType(String entityType) {
            this.entityType = entityType;
            return this;
        }

        public EntitySource build() {
            return new EntitySource(source, entityId, entityType);
        }
    }
}
