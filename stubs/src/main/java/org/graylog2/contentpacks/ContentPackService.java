// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.graylog2.contentpacks.facades.EntityFacade;
import org.graylog2.contentpacks.model.ContentPackInstallation;
import org.graylog2.contentpacks.model.ContentPackUninstallation;
import org.graylog2.contentpacks.model.ContentPackV1;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.contentpacks.model.constraints.Constraint;
import org.graylog2.contentpacks.model.constraints.GraylogVersionConstraint;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.EntityV1;
import org.graylog2.contentpacks.model.entities.NativeEntity;
import org.graylog2.contentpacks.model.entities.NativeEntityDescriptor;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.graylog2.plugin.Version;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.security.shares.EntityShareRequest;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Installs and removes content packs. An installation makes each entity whose type has a facade that a
 * plug-in registered (addEntityFacade), in the order of the pack, and records that the revision is
 * installed with the entities it made; entities of other types are skipped. Removing it deletes those
 * entities through their facades, then the record.
 */
@Singleton
public class ContentPackService {
    private final ContentPackInstallationPersistenceService installations;
    private final ObjectMapper objectMapper;
    private final Map<ModelType, EntityFacade<?>> facades;

    @Inject
    public ContentPackService(ContentPackInstallationPersistenceService installations,
                              ObjectMapper objectMapper,
                              Map<ModelType, EntityFacade<?>> facades) {
        this.installations = installations;
        this.objectMapper = objectMapper;
        this.facades = facades;
    }

    public ContentPackInstallation installContentPack(ContentPackV1 contentPack,
                                                      Map<String, ValueReference> parameters,
                                                      String comment,
                                                      String user,
                                                      EntityShareRequest shareRequest) {
        final Map<EntityDescriptor, Object> nativeEntities = new HashMap<>();
        final Set<NativeEntityDescriptor> made = new LinkedHashSet<>();
        for (JsonNode entityNode : contentPack.entities() == null ? List.<JsonNode>of() : contentPack.entities()) {
            final EntityFacade<?> facade = facades.get(objectMapper.convertValue(entityNode.path("type"), ModelType.class));
            if (facade != null) {
                final EntityV1 entity = objectMapper.convertValue(entityNode, EntityV1.class);
                final NativeEntity<?> nativeEntity = facade.createNativeEntity(entity, parameters, nativeEntities, user);
                nativeEntities.put(EntityDescriptor.create(entity.id(), entity.type()), nativeEntity.entity());
                made.add(nativeEntity.descriptor());
            }
        }
        return installations.insert(new ContentPackInstallation(null, contentPack.id(), contentPack.revision(),
                made, comment, DateTime.now(DateTimeZone.UTC), user));
    }

    public ContentPackUninstallation uninstallContentPack(ContentPackV1 contentPack, ContentPackInstallation installation) {
        final Map<ModelId, Object> removed = new HashMap<>();
        for (NativeEntityDescriptor descriptor : installation.entities()) {
            final EntityFacade<?> facade = facades.get(descriptor.type());
            if (facade != null) {
                delete(facade, descriptor).ifPresent(entity -> removed.put(descriptor.contentPackEntityId(), entity));
            }
        }
        installations.deleteById(installation.id());
        return new ContentPackUninstallation(installation.entities(), removed);
    }

    /** Deletes the entity if it still exists; gives its last state. */
    private static <T> java.util.Optional<T> delete(EntityFacade<T> facade, NativeEntityDescriptor descriptor) {
        final java.util.Optional<T> entity = facade.loadNativeEntity(descriptor).map(NativeEntity::entity);
        entity.ifPresent(facade::delete);
        return entity;
    }

    /**
     * The constraints of the pack that this server does not meet: server version ranges that the
     * running version is outside of. Plug-in constraints count as met, as every plug-in of this
     * project is loaded.
     */
    public Set<Constraint> checkConstraints(ContentPackV1 contentPack) {
        final Set<Constraint> unmet = new LinkedHashSet<>();
        if (contentPack.constraints() != null) {
            for (Constraint constraint : contentPack.constraints()) {
                if (constraint instanceof GraylogVersionConstraint serverVersion
                        && !Version.CURRENT_CLASSPATH.getVersion().satisfies(serverVersion.version())) {
                    unmet.add(constraint);
                }
            }
        }
        return unmet;
    }
}
