// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks;

import org.graylog2.contentpacks.model.entities.EntityDescriptor;

import java.util.Map;
import java.util.Optional;

/** The content pack ids given to the entities of an export. */
public record EntityDescriptorIds(Map<EntityDescriptor, String> ids) {
    public Optional<String> get(EntityDescriptor descriptor) {
        return Optional.ofNullable(ids.get(descriptor));
    }
}
