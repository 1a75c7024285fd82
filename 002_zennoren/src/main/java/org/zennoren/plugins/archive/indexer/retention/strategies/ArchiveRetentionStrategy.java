/*
 * An index-set retention strategy registered under the name "archive". The inherited count- and
 * time-based executors decide which indices to retire. This class supplies the index limit from
 * the index set's archive config and hands the chosen indices to ArchiveRetention, along with that
 * config's index action. Its default config uses the first of DELETE, CLOSE and NONE that is not
 * listed among the disabled retention strategies.
 */
package org.zennoren.plugins.archive.indexer.retention.strategies;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.archive.indexer.retention.ArchiveRetention;
import org.zennoren.plugins.archive.job.IndexAction;
import org.graylog2.configuration.ElasticsearchConfiguration;
import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.retention.executors.CountBasedRetentionExecutor;
import org.graylog2.indexer.retention.executors.TimeBasedRetentionExecutor;
import org.graylog2.indexer.retention.strategies.AbstractIndexRetentionStrategy;
import org.graylog2.plugin.indexer.retention.RetentionStrategyConfig;

public class ArchiveRetentionStrategy extends AbstractIndexRetentionStrategy {

    /**
     * This name is what the config's validate looks for in the disabled-strategy set.
     */
    public static final String NAME = "archive";
    private final ElasticsearchConfiguration elasticsearchConfiguration;
    private final ArchiveRetention archiveRetention;

    @Inject
    public ArchiveRetentionStrategy(ElasticsearchConfiguration elasticsearchConfiguration,
                                    ArchiveRetention archiveRetention,
                                    CountBasedRetentionExecutor countBasedRetentionExecutor,
                                    TimeBasedRetentionExecutor timeBasedRetentionExecutor) {
        super(countBasedRetentionExecutor, timeBasedRetentionExecutor);
        this.elasticsearchConfiguration = elasticsearchConfiguration;
        this.archiveRetention = archiveRetention;
    }

    private ArchiveRetentionStrategyConfig getConfig(IndexSetConfig indexSetConfig) {
        final var config = indexSetConfig.retentionStrategyConfig();
        // Any other config type, such as one from a different strategy, throws instead of being
        // cast.
        if (!(config instanceof ArchiveRetentionStrategyConfig)) {
            throw new IllegalStateException("Invalid retention strategy config <" + config.getClass().getCanonicalName() +
                                            "> for index set <" + indexSetConfig.id() + ">");
        }

        return (ArchiveRetentionStrategyConfig) config;
    }

    @Override
    protected Optional<Integer> getMaxNumberOfIndices(IndexSet indexSet) {
        final var config = getConfig(indexSet.getConfig());
        // Always returns a present value taken from the config.
        return Optional.of(config.maxNumberOfIndices());
    }

    @Override
    protected void retain(List<String> indexNames, IndexSet indexSet) {
        // The config is re-read from the index set on every call, so the index action reflects its
        // current setting.
        archiveRetention.retain(indexNames, getConfig(indexSet.getConfig()).indexAction());

    }

    @Override
    public Class<? extends RetentionStrategyConfig> configurationClass() {
        return ArchiveRetentionStrategyConfig.class;
    }

    @Override
    public RetentionStrategyConfig defaultConfiguration() {
        // takes the first action in the order DELETE, CLOSE, NONE
        // whose retention strategy is not disabled
        List<IndexAction> indexActions = new ArrayList<>(List.of(
                IndexAction.DELETE,
                IndexAction.CLOSE,
                IndexAction.NONE));

        final Set<String> deactivatedStrategies = elasticsearchConfiguration.getDisabledRetentionStrategies();
        // Action names are lowercased with the root locale before the lookup. For example, with
        // "delete" disabled, DELETE is skipped and CLOSE is chosen.
        var indexAction = indexActions.stream().filter(action -> !deactivatedStrategies.contains(action.name().toLowerCase(Locale.ROOT))).findFirst();

        // If all three actions are disabled, the no-argument default is used, which sets CLOSE.
        return indexAction.map(ArchiveRetentionStrategyConfig::createDefault)
                .orElseGet(ArchiveRetentionStrategyConfig::createDefault);
    }
}
