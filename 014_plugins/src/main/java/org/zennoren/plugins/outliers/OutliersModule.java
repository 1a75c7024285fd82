/*
 * Wires the outliers plugin into the host: it declares no configuration beans, and configure
 * registers one REST resource and one migration class.
 */
package org.zennoren.plugins.outliers;

import java.util.Collections;
import java.util.Set;

import org.zennoren.plugins.outliers.migrations.V20201005102800_MigrateRowsFormatInCompletedBaselines;
import org.zennoren.plugins.outliers.rest.AggregationsResource;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;

public class OutliersModule extends PluginModule {
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // An empty set means this module contributes no plugin configuration.
        return Collections.emptySet();
    }

    @Override
    protected void configure() {
        addRestResource(AggregationsResource.class);

        addMigration(V20201005102800_MigrateRowsFormatInCompletedBaselines.class);
    }
}
