// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.model.entities;

import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;

/** An entity that installing a content pack made: its id in the pack, its own id and its type. */
public record NativeEntityDescriptor(ModelId contentPackEntityId, ModelId id, ModelType type, String title) {
}
