// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.model.entities;

import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;

/** An entity of a content pack: its id and type. */
public record EntityDescriptor(ModelId id, ModelType type) {
    /** A type given by name alone is taken at version 1. */
    public EntityDescriptor(String id, String type) {
        this(ModelId.of(id), ModelType.of(type, "1"));
    }

    public static EntityDescriptor create(ModelId id, ModelType type) {
        return new EntityDescriptor(id, type);
    }

    public static EntityDescriptor create(String id, ModelType type) {
        return new EntityDescriptor(ModelId.of(id), type);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ModelId id;
        private ModelType type;

        public Builder id(ModelId id) {
            this.id = id;
            return this;
        }

        public Builder type(ModelType type) {
            this.type = type;
            return this;
        }

        public EntityDescriptor build() {
            if (id == null || type == null) {
                throw new IllegalStateException("Missing required properties: id or type");
            }
            return new EntityDescriptor(id, type);
        }
    }
}
