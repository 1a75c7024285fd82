/*
 * Turns catalog refresh requests into system jobs. Each method builds one job config and submits
 * it to SystemJobManager: table work goes to DataLakeCatalogTableRefreshJob and config work to
 * DataLakeCatalogConfigRefreshJob.
 */
package org.zennoren.plugins.datalake;

import jakarta.inject.Inject;

import java.util.Set;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datalake.jobs.DataLakeCatalogConfigRefreshJob;
import org.zennoren.plugins.datalake.jobs.DataLakeCatalogTableRefreshJob;
import org.zennoren.scheduler.system.SystemJobManager;

public class SystemJobCatalogRefresher implements DataLakeCatalogRefresher {

    private final SystemJobManager systemJobManager;

    @Inject
    public SystemJobCatalogRefresher(final SystemJobManager systemJobManager) {
        this.systemJobManager = systemJobManager;
    }

    @Override
    public void refreshTable(TableIdentifier tableIdentifier) {
        // This method only submits. The POPULATE work is done by the job, not here.
        systemJobManager.submit(DataLakeCatalogTableRefreshJob.createConfig(DataLakeCatalogTableRefreshJob.Action.POPULATE, tableIdentifier));
    }

    @Override
    public void deleteTable(TableIdentifier tableIdentifier) {
        systemJobManager.submit(DataLakeCatalogTableRefreshJob.createConfig(DataLakeCatalogTableRefreshJob.Action.DELETE, tableIdentifier));
    }

    @Override
    public void refreshConfigs(Set<String> configIds) {
        // The whole id set goes into a single UPDATE job, not one job per id.
        systemJobManager.submit(DataLakeCatalogConfigRefreshJob.createConfig(DataLakeCatalogConfigRefreshJob.Action.UPDATE, configIds));
    }

    @Override
    public void deleteConfigs(Set<String> configIds) {
        systemJobManager.submit(DataLakeCatalogConfigRefreshJob.createConfig(DataLakeCatalogConfigRefreshJob.Action.DELETE, configIds));
    }

}
