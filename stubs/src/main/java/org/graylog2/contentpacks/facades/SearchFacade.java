// Stand-in for the host server's saved search content pack facade: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.facades;

import org.graylog2.contentpacks.model.ModelType;

/** The content pack entity type of saved searches. */
public final class SearchFacade {
    public static final ModelType TYPE_V1 = ModelType.of("search", "1");

    private SearchFacade() {
    }
}
