package org.zennoren.plugins.securityapp.migrations;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.zennoren.plugins.securityapp.investigations.index.InvestigationMessageIndexTemplateProvider;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.IndexSetService;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Index sets of investigation messages set up before the messages had their own index template
 * used the default one. This switches the recorded index set to the investigation messages template,
 * so the next index of the set gets its mapping. Nothing is done when no index set is recorded or it
 * already uses that template.
 */
public class V20240617213300_ApplyInvestigationMessagesIndexMapping extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20240617213300_ApplyInvestigationMessagesIndexMapping.class);

    private final ClusterConfigService clusterConfigService;
    private final IndexSetService indexSetService;

    @Inject
    public V20240617213300_ApplyInvestigationMessagesIndexMapping(ClusterConfigService clusterConfigService,
                                                                  IndexSetService indexSetService) {
        this.clusterConfigService = clusterConfigService;
        this.indexSetService = indexSetService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-06-17T21:33:00Z");
    }

    @Override
    public void upgrade() {
        final InvestigationMessagesIndexSetConfig recorded = clusterConfigService.get(InvestigationMessagesIndexSetConfig.class);
        if (recorded == null) {
            return;
        }
        indexSetService.get(recorded.indexSetId())
                .filter(config -> !config.indexTemplateType().map(InvestigationMessageIndexTemplateProvider.INVESTIGATION_MESSAGE_TEMPLATE_TYPE::equals).orElse(false))
                .ifPresent(config -> {
                    final IndexSetConfig updated = indexSetService.save(config.toBuilder()
                            .indexTemplateType(InvestigationMessageIndexTemplateProvider.INVESTIGATION_MESSAGE_TEMPLATE_TYPE)
                            .build());
                    LOG.info("Index set <{}> now uses the investigation messages index template", updated.id());
                });
    }
}
