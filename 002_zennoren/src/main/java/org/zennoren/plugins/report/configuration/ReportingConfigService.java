/*
 * Reads and writes the cluster-wide reporting settings through the cluster config service. read
 * returns DEFAULT_CONFIG when nothing is stored, and it replaces a null message list widget limit
 * with 1000 while keeping the stored history size. update writes the given value unchanged and
 * returns read's result, so a written null limit comes back as 1000.
 */
package org.zennoren.plugins.report.configuration;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.graylog2.plugin.cluster.ClusterConfigService;

@Singleton
public class ReportingConfigService {
    private final ClusterConfigService configService;

    @Inject
    public ReportingConfigService(ClusterConfigService configService) {
        this.configService = configService;
    }

    public ReportingSystemConfiguration read() {
        final var config = configService.getOrDefault(ReportingSystemConfiguration.class, ReportingSystemConfiguration.DEFAULT_CONFIG);

        if (config.messageListWidgetLimit() == null) {
            // If the message list limit is not set, we use the default value
            return new ReportingSystemConfiguration(config.maximumHistorySize(), ReportingSystemConfiguration.DEFAULT_MESSAGE_LIST_WIDGET_LIMIT);
        }

        return config;
    }

    public ReportingSystemConfiguration update(ReportingSystemConfiguration config) {
        this.configService.write(config);
        return read();
    }
}
