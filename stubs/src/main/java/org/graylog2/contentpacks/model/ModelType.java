// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.model;

/** The type of a content pack entity and the version of its form. */
public record ModelType(String name, String version) {
    public static ModelType of(String name, String version) {
        return new ModelType(name, version);
    }
}
