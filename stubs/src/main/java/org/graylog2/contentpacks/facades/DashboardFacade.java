// Stand-in for the host server's dashboard content pack facade: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.facades;

import org.graylog2.contentpacks.model.ModelType;

/** The content pack entity type of dashboards. */
public final class DashboardFacade {
    public static final ModelType TYPE_V2 = ModelType.of("dashboard", "2");

    private DashboardFacade() {
    }
}
