package org.zennoren.plugins.securityapp.migrations;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.graylog2.indexer.indexset.IndexSetService;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.zennoren.plugins.securityapp.asset.history.AssetHistoryIndexSetConfig;

/**
 * Puts the asset history index set, made before it was created non-deletable, into the
 * non-deletable scope, so that it can be configured but not deleted. Nothing happens while there is
 * no asset history index set.
 */
public class V20251031173000_UpdateAssetHistoryIndexSetToNonDeletableScope extends Migration {
    static final String NON_DELETABLE_SCOPE = "GRAYLOG_NONDELETEABLE_SCOPE";

    private final ClusterConfigService clusterConfigService;
    private final IndexSetService indexSetService;

    @Inject
    public V20251031173000_UpdateAssetHistoryIndexSetToNonDeletableScope(ClusterConfigService clusterConfigService, IndexSetService indexSetService) {
        this.clusterConfigService = clusterConfigService;
        this.indexSetService = indexSetService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-10-31T17:30:00Z");
    }

    @Override
    public void upgrade() {
        final AssetHistoryIndexSetConfig historyConfig = clusterConfigService.get(AssetHistoryIndexSetConfig.class);
        if (historyConfig == null) {
            return;
        }
        indexSetService.get(historyConfig.indexSetId())
                .filter(indexSet -> !NON_DELETABLE_SCOPE.equals(indexSet.scope()))
                .ifPresent(indexSet -> indexSetService.save(indexSet.toBuilder().scope(NON_DELETABLE_SCOPE).build()));
    }
}
