// Stand-in for the host server's legacy dashboard content pack facade: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.facades.dashboardV1;

import org.graylog2.contentpacks.model.ModelType;

/** The content pack entity type of legacy dashboards. */
public final class DashboardV1Facade {
    public static final ModelType TYPE_V1 = ModelType.of("dashboard", "1");

    private DashboardV1Facade() {
    }
}
