/*
 * One-time migration that fills in runtime defaults in a stored DataWarehouseConfig. If a config
 * exists and has no iceberg commit interval, it is rewritten through the single-argument
 * constructor, keeping only the active backend. A completion marker is then written so later runs
 * return at once.
 */
package org.zennoren.plugins.datawarehouse.migration;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Objects;

import org.zennoren.plugins.datawarehouse.DataWarehouseConfig;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;

public class V20240730080120_AddRuntimeDefaultValuesToDataWarehouseConfig extends Migration {
    private final ClusterConfigService configService;

    @Inject
    public V20240730080120_AddRuntimeDefaultValuesToDataWarehouseConfig(ClusterConfigService configService) {
        this.configService = configService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-07-30T08:01:20Z");
    }

    @Override
    public void upgrade() {
        if (hasBeenRunSuccessfully()) {
            return;
        }

        var dataWarehouseConfig = configService.get(DataWarehouseConfig.class);
        // With no stored config there is nothing to migrate, and a config that already has a
        // commit interval is left as it is.
        if (Objects.nonNull(dataWarehouseConfig) && dataWarehouseConfig.icebergCommitInterval() == null) {
            // Only activeBackend is carried over; every other field takes whatever value that
            // constructor supplies.
            configService.write(new DataWarehouseConfig(dataWarehouseConfig.activeBackend()));
        }


        markMigration();
    }

    private boolean hasBeenRunSuccessfully() {
        return Objects.nonNull(configService.get(MigrationCompleted.class));
    }

    private void markMigration() {
        configService.write(new MigrationCompleted());
    }

    public record MigrationCompleted() {
    }
}
