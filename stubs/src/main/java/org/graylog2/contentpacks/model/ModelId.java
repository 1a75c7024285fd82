// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/** The id of a content pack, or of an entity within one. */
public record ModelId(@JsonValue String id) {
    @JsonCreator
    public static ModelId of(String id) {
        return new ModelId(id);
    }

    /** The id itself. */
    @Override
    public String toString() {
        return id;
    }
}
