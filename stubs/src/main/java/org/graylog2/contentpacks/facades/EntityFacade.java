// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.facades;

import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.contentpacks.model.EntityPermissions;
import org.graylog2.contentpacks.model.entities.Entity;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.EntityExcerpt;
import org.graylog2.contentpacks.model.entities.NativeEntity;
import org.graylog2.contentpacks.model.entities.NativeEntityDescriptor;
import org.graylog2.contentpacks.model.entities.references.ValueReference;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Turns one kind of native entity into content pack entities and back. */
public interface EntityFacade<T> {
    default boolean usesScopedEntities() {
        return false;
    }

    Optional<Entity> exportEntity(EntityDescriptor entityDescriptor, EntityDescriptorIds entityDescriptorIds);

    NativeEntity<T> createNativeEntity(Entity entity,
                                       Map<String, ValueReference> parameters,
                                       Map<EntityDescriptor, Object> nativeEntities,
                                       String username);

    Optional<NativeEntity<T>> loadNativeEntity(NativeEntityDescriptor nativeEntityDescriptor);

    void delete(T nativeEntity);

    EntityExcerpt createExcerpt(T nativeEntity);

    Set<EntityExcerpt> listEntityExcerpts();

    /** The permissions a user needs to install the entity; empty when none beyond the pack's. */
    default Optional<EntityPermissions> getCreatePermissions(Entity entity) {
        return Optional.empty();
    }
}
