package org.zennoren.plugins.failure.migrations;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.zennoren.plugins.failure.config.EnterpriseFailureHandlerConfig;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;

/**
 * Where no failure handling configuration was stored yet, stores one that submits processing
 * failures and keeps the failed messages in their usual index as well. A stored configuration is
 * left as it is.
 */
public class V20231109121434_EnableFailureProcessingByDefault extends Migration {
    private final ClusterConfigService clusterConfigService;

    @Inject
    public V20231109121434_EnableFailureProcessingByDefault(ClusterConfigService clusterConfigService) {
        this.clusterConfigService = clusterConfigService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2023-11-09T12:14:34Z");
    }

    @Override
    public void upgrade() {
        if (clusterConfigService.get(EnterpriseFailureHandlerConfig.class) != null) {
            return;
        }
        clusterConfigService.write(EnterpriseFailureHandlerConfig.create(false, true, false, true, false));
    }
}
