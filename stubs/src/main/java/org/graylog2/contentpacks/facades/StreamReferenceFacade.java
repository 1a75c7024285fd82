// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.facades;

import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.contentpacks.exceptions.ContentPackException;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelTypes;
import org.graylog2.contentpacks.model.entities.Entity;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;

import java.util.Map;

/**
 * Streams that other entities of a pack refer to, either as the stream itself (STREAM_V1) or by its
 * title (STREAM_REF_V1), so that an installation can use a stream of the target system.
 */
public final class StreamReferenceFacade {
    private StreamReferenceFacade() {
    }

    /** The pack's id of the stream, exported as a stream reference or else as the stream; fails when the pack holds neither. */
    public static String getStreamEntityIdOrThrow(String streamId, EntityDescriptorIds entityDescriptorIds) {
        return entityDescriptorIds.get(EntityDescriptor.create(streamId, ModelTypes.STREAM_REF_V1))
                .or(() -> entityDescriptorIds.get(EntityDescriptor.create(streamId, ModelTypes.STREAM_V1)))
                .orElseThrow(() -> new ContentPackException("Couldn't find stream entity for id " + streamId));
    }

    /** The installed stream of the pack's stream entity id, as a stream reference or as the stream; null when neither was installed. */
    public static Object resolveStreamEntityObject(String id, Map<EntityDescriptor, Object> nativeEntities) {
        final Object reference = nativeEntities.get(EntityDescriptor.create(ModelId.of(id), ModelTypes.STREAM_REF_V1));
        return reference != null ? reference : nativeEntities.get(EntityDescriptor.create(ModelId.of(id), ModelTypes.STREAM_V1));
    }

    /** The pack's entity of the stream id, as a stream reference or as the stream; null when the pack holds neither. */
    public static Entity resolveStreamEntity(String id, Map<EntityDescriptor, Entity> entities) {
        final Entity reference = entities.get(EntityDescriptor.create(ModelId.of(id), ModelTypes.STREAM_REF_V1));
        return reference != null ? reference : entities.get(EntityDescriptor.create(ModelId.of(id), ModelTypes.STREAM_V1));
    }
}
