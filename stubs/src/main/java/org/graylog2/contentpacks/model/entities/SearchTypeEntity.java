// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.model.entities;

/** A search type as a content pack carries it. */
public interface SearchTypeEntity {
    String id();

    String type();
}
