/*
 * Runs once per cluster, guarded by a MigrationCompleted marker in cluster config. It reads the
 * active backend id from DataLakeConfig, loads that backend, and asks a validator built from the
 * backend's settings to confirm or claim the assignment for this cluster's ClusterId. The marker
 * is written when there is nothing to assign or the assignment succeeds; a BackendAccessException
 * leaves it unwritten.
 */
package org.zennoren.plugins.datalake.migration;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.Optional;

import org.zennoren.plugins.datalake.DataLakeBackendService;
import org.zennoren.plugins.datalake.DataLakeConfig;
import org.zennoren.plugins.datalake.backend.DataLakeBackendConfig;
import org.zennoren.plugins.datalake.backendaccess.BackendAccessException;
import org.zennoren.plugins.datalake.backendaccess.BackendAccessValidator;
import org.zennoren.plugins.datalake.backendaccess.BackendAccessValidatorFactory;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.cluster.ClusterId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A backend is now assigned to the cluster that uses it, so that two clusters never write into the
 * same storage. The backend that was active before assignments existed is claimed for this cluster.
 */
public class V20250314105000_AssignBackendToCluster extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20250314105000_AssignBackendToCluster.class);

    private final ClusterConfigService configService;
    private final DataLakeBackendService backendService;
    private final BackendAccessValidatorFactory validatorFactory;

    @Inject
    public V20250314105000_AssignBackendToCluster(ClusterConfigService configService,
                                                  DataLakeBackendService backendService,
                                                  BackendAccessValidatorFactory validatorFactory) {
        this.configService = configService;
        this.backendService = backendService;
        this.validatorFactory = validatorFactory;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-03-14T10:50:00Z");
    }

    @Override
    public void upgrade() {
        if (Objects.nonNull(configService.get(MigrationCompleted.class))) {
            return;
        }
        // getOrDefault with a null active backend makes a missing DataLakeConfig take the same
        // path as one with no active backend: nothing is assigned and the marker is written.
        final DataLakeConfig config = configService.getOrDefault(DataLakeConfig.class, new DataLakeConfig(null));
        // getBackend is called only with a non-null id; a null id goes straight to an empty
        // Optional.
        final var backend = config.activeBackend() == null ? Optional.<DataLakeBackendConfig>empty()
                : backendService.getBackend(config.activeBackend());
        if (backend.isPresent()) {
            // Only BackendAccessException is caught. Any other exception from the validator
            // propagates out of upgrade, also without writing the marker.
            final BackendAccessValidator validator = validatorFactory.create(backend.get().settings());
            try {
                validator.assertAssignmentOrClaimBackend(configService.get(ClusterId.class));
                LOG.info("Assigned Data Lake backend <{}> to this cluster", backend.get().title());
            } catch (BackendAccessException e) {
                // Not marked: the next start tries again, for instance once the storage is reachable.
                LOG.error("Couldn't assign Data Lake backend <{}> to this cluster: {}", backend.get().title(), e.getMessage());
                return;
            }
        }
        configService.write(new MigrationCompleted());
    }

    public record MigrationCompleted() {
    }
}
