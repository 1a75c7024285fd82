// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.facades;

import org.graylog2.contentpacks.model.entities.Entity;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.NativeEntity;
import org.graylog2.contentpacks.model.entities.references.ValueReference;

import java.util.Map;

/** A facade that can update an installed entity in place from a newer content pack revision. */
public interface UpdatableEntityFacade<T> {
    void updateNativeEntity(Entity entity,
                            NativeEntity<T> existingEntity,
                            Map<String, ValueReference> parameters,
                            Map<EntityDescriptor, Object> nativeEntities,
                            String username);
}
