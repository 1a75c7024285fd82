package org.zennoren.plugins.archive.indexer;

import jakarta.inject.Inject;

import java.util.Optional;

import org.graylog2.indexer.indexset.basic.ExtendedBasicIndexSets;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.plugin.cluster.ClusterConfigService;

/**
 * The index set that restored archives go into. Its settings are a cluster config
 * (ArchiveIndexSetConfig); a restored index is named by that config's prefix and the archived
 * index's name.
 */
public class ArchiveIndexSetService implements ExtendedBasicIndexSets {
    private final ClusterConfigService clusterConfigService;
    private final Indices indices;

    @Inject
    public ArchiveIndexSetService(ClusterConfigService clusterConfigService, Indices indices) {
        this.clusterConfigService = clusterConfigService;
        this.indices = indices;
    }

    public Optional<ArchiveIndexSetConfig> getArchiveIndexSetConfig() {
        return Optional.ofNullable(clusterConfigService.get(ArchiveIndexSetConfig.class));
    }

    public ArchiveIndexSetConfig save(ArchiveIndexSetConfig config) {
        clusterConfigService.write(config);
        return config;
    }

    public String restoredIndexName(ArchiveIndexSetConfig config, String indexName) {
        return config.indexPrefix() + "-" + indexName;
    }

    public boolean isIndexRestored(ArchiveIndexSetConfig config, String indexName) {
        return indices.exists(restoredIndexName(config, indexName));
    }
}
