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

    /** The entities that the native entity needs, as edges from it; just the entity itself when none. */
    default com.google.common.graph.Graph<EntityDescriptor> resolveNativeEntity(EntityDescriptor entityDescriptor) {
        final com.google.common.graph.MutableGraph<EntityDescriptor> graph = com.google.common.graph.GraphBuilder.directed().build();
        graph.addNode(entityDescriptor);
        return com.google.common.graph.ImmutableGraph.copyOf(graph);
    }

    /** The entities of the pack that must be installed before this one, as edges from it. */
    default com.google.common.graph.Graph<Entity> resolveForInstallation(Entity entity,
                                                                       Map<String, ValueReference> parameters,
                                                                       Map<EntityDescriptor, Entity> entities) {
        final com.google.common.graph.MutableGraph<Entity> graph = com.google.common.graph.GraphBuilder.directed().build();
        graph.addNode(entity);
        return com.google.common.graph.ImmutableGraph.copyOf(graph);
    }

    /** The grants to carry over when the installed entity is exported again or updated; none by default. */
    default java.util.List<org.zennoren.security.GrantDTO> resolveGrants(T nativeEntity) {
        return java.util.List.of();
    }

    /** The permissions a user needs to install the entity; empty when none beyond the pack's. */
    default Optional<EntityPermissions> getCreatePermissions(Entity entity) {
        return Optional.empty();
    }
}
