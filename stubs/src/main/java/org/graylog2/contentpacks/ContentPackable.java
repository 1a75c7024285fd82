// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks;

/** Something that a content pack can hold, as the entity of type T. */
public interface ContentPackable<T> {
    T toContentPackEntity(EntityDescriptorIds entityDescriptorIds);
}
