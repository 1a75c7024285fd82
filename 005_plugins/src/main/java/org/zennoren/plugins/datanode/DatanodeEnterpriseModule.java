package org.zennoren.plugins.datanode;

import org.zennoren.plugins.datanode.metrics.V20240126081000_InstallDatanodeDashboard;
import org.graylog2.plugin.PluginModule;

public class DatanodeEnterpriseModule extends PluginModule {

    @Override
    protected void configure() {
        // Registers the migration that stores the data node metrics search and its dashboard.
        addMigration(V20240126081000_InstallDatanodeDashboard.class);
    }

}
