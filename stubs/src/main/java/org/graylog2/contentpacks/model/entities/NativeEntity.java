// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.model.entities;

import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;

/** An entity that a content pack made or found, with the descriptor that ties it to the pack. */
public record NativeEntity<T>(NativeEntityDescriptor descriptor, T entity) {
    public static <T> NativeEntity<T> create(NativeEntityDescriptor descriptor, T entity) {
        return new NativeEntity<>(descriptor, entity);
    }

    public static <T> NativeEntity<T> create(ModelId entityId, String nativeId, ModelType type, String title, T entity) {
        return new NativeEntity<>(new NativeEntityDescriptor(entityId, ModelId.of(nativeId), type, title), entity);
    }
}
