/*
 * Builds a filter for index set configs that excludes the asset history index set. The constructor
 * reads the asset history config from cluster config once and keeps its id. If no config exists at
 * that moment, the set stays empty and every index set passes.
 */
package org.zennoren.plugins.securityapp.asset.history.filter;

import jakarta.inject.Inject;

import java.util.HashSet;
import java.util.Optional;
import java.util.function.Predicate;

import org.zennoren.plugins.securityapp.asset.history.AssetHistoryIndexSetConfig;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.rest.resources.system.indexer.OpenIndexSetFilterFactory;

public class AssetHistoryIndexSetFilterFactory implements OpenIndexSetFilterFactory {

    private final HashSet<String> indexSetIds = new HashSet<>();

    @Inject
    public AssetHistoryIndexSetFilterFactory(final ClusterConfigService clusterConfigService) {
        // get asset history index set id
        Optional.ofNullable(clusterConfigService.get(AssetHistoryIndexSetConfig.class))
                .ifPresent(s -> indexSetIds.add(s.indexSetId()));
    }

    @Override
    public Predicate<IndexSetConfig> create() {
        // Returns false only for an index set whose id matches the stored id. Later changes to
        // cluster config are not seen, because the id was captured in the constructor.
        return indexSetConfig -> !indexSetIds.contains(indexSetConfig.id());
    }
}
