/*
 * Builds a predicate that rejects the index sets that cluster configuration records as
 * investigation messages and investigation events storage. The IDs are read once, in the
 * constructor, so an investigation index set configured after this instance is created is not
 * excluded by it.
 */
package org.zennoren.plugins.indexset.filter;

import jakarta.inject.Inject;

import java.util.HashSet;
import java.util.Optional;
import java.util.function.Predicate;

import org.zennoren.plugins.securityapp.migrations.InvestigationEventsIndexSetConfig;
import org.zennoren.plugins.securityapp.migrations.InvestigationMessagesIndexSetConfig;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.rest.resources.system.indexer.OpenIndexSetFilterFactory;

public class InvestigationsIndexSetFilterFactory implements OpenIndexSetFilterFactory {
    private final HashSet<String> investigationIndexSetIds = new HashSet<>();

    @Inject
    public InvestigationsIndexSetFilterFactory(ClusterConfigService clusterConfigService) {
        // Either config may be absent; a null result is skipped rather than adding a null ID to
        // the set.
        Optional.ofNullable(clusterConfigService.get(InvestigationMessagesIndexSetConfig.class))
                .ifPresent(config -> investigationIndexSetIds.add(config.indexSetId()));
        Optional.ofNullable(clusterConfigService.get(InvestigationEventsIndexSetConfig.class))
                .ifPresent(config -> investigationIndexSetIds.add(config.indexSetId()));
    }

    @Override
    public Predicate<IndexSetConfig> create() {
        return indexSetConfig -> !investigationIndexSetIds.contains(indexSetConfig.id());
    }
}
