// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.model.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.contentpacks.model.entities.references.ValueReference;

import javax.annotation.Nullable;

/** A content pack entity that carries the scope of the entity it makes; null when it has none. */
public abstract class ScopedContentPackEntity {
    public static final String FIELD_SCOPE = "_scope";

    @Nullable
    @JsonProperty(FIELD_SCOPE)
    public abstract ValueReference scope();

    public abstract static class AbstractBuilder<SELF extends AbstractBuilder<SELF>> {
        @JsonProperty(FIELD_SCOPE)
        public abstract SELF scope(ValueReference scope);
    }
}
