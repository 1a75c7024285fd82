// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.model.entities;

/** An entity of a content pack: its id and type. */
public record EntityDescriptor(String id, String type) {
}
