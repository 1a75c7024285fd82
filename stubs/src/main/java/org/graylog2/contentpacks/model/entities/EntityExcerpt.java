// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.model.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;

/** A short form of an entity that can go into a content pack: id, type and title. */
public record EntityExcerpt(@JsonProperty("id") ModelId id,
                            @JsonProperty("type") ModelType type,
                            @JsonProperty("title") String title) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ModelId id;
        private ModelType type;
        private String title;

        public Builder id(ModelId id) {
            this.id = id;
            return this;
        }

        public Builder type(ModelType type) {
            this.type = type;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public EntityExcerpt build() {
            return new EntityExcerpt(id, type, title);
        }
    }
}
