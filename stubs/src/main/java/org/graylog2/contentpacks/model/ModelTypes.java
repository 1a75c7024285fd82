// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.model;

/** The entity types of the host's content packs. */
public final class ModelTypes {
    public static final ModelType EVENT_DEFINITION_V1 = ModelType.of("event_definition", "1");
    public static final ModelType DASHBOARD_V2 = ModelType.of("dashboard", "2");
    public static final ModelType STREAM_V1 = ModelType.of("stream", "1");
    /** A stream referenced by its title, so that an installation can map it to a stream of the target system. */
    public static final ModelType STREAM_REF_V1 = ModelType.of("stream_title", "1");
    public static final ModelType NOTIFICATION_V1 = ModelType.of("notification", "1");
    public static final ModelType EVENT_PROCEDURE_V1 = ModelType.of("event_procedure", "1");

    private ModelTypes() {
    }
}
