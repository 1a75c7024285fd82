// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks;

import org.graylog2.contentpacks.exceptions.ContentPackException;
import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;

import java.util.Map;
import java.util.Optional;

/** The content pack ids given to the entities of an export. */
public record EntityDescriptorIds(Map<EntityDescriptor, String> ids) {
    public Optional<String> get(EntityDescriptor descriptor) {
        return Optional.ofNullable(ids.get(descriptor));
    }

    /** The content pack id of the entity; fails when the entity is not part of the export. */
    public String getOrThrow(String id, ModelType type) {
        final EntityDescriptor descriptor = EntityDescriptor.create(id, type);
        return get(descriptor).orElseThrow(() -> new ContentPackException("Missing entity in export: " + descriptor));
    }
}
