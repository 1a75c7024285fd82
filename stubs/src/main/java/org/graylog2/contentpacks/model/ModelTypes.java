// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.model;

/** The entity types of the host's content packs. */
public final class ModelTypes {
    public static final ModelType EVENT_DEFINITION_V1 = ModelType.of("event_definition", "1");
    public static final ModelType DASHBOARD_V2 = ModelType.of("dashboard", "2");

    private ModelTypes() {
    }
}
