/*
 * Refreshes catalog entries for a set of archiving configuration ids as a scheduler system job. A
 * Config record carries the action and the ids; it is built through createConfig or deserialized
 * by Jackson via its Builder. For UPDATE, execute looks each id up in DataLakeConfigurationService
 * and passes the configurations it finds to the catalog service; for DELETE, it passes the ids
 * straight to removeOrphans. Any exception is logged and turned into an error result rather than
 * thrown.
 */
package org.zennoren.plugins.datalake.jobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.inject.assistedinject.AssistedInject;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.datalake.DataLakeCatalogService;
import org.zennoren.plugins.datalake.rest.DataLakeArchivingConfiguration;
import org.zennoren.plugins.datalake.rest.DataLakeConfigurationService;
import org.zennoren.scheduler.JobExecutionException;
import org.zennoren.scheduler.system.SystemJob;
import org.zennoren.scheduler.system.SystemJobConfig;
import org.zennoren.scheduler.system.SystemJobContext;
import org.zennoren.scheduler.system.SystemJobInfo;
import org.zennoren.scheduler.system.SystemJobResult;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * System job that brings the catalog in line with changed or deleted archiving configurations:
 * UPDATE adds catalog entries for the streams of the given configurations, DELETE removes the
 * entries of the given configurations that hold no table and clears the Data Lake flag of the rest.
 */
public class DataLakeCatalogConfigRefreshJob implements SystemJob<DataLakeCatalogConfigRefreshJob.Config> {

    public static final String TYPE_NAME = "datalake-catalog-config-refresh";

    private static final Logger LOG = LoggerFactory.getLogger(DataLakeCatalogConfigRefreshJob.class);

    public enum Action {
        UPDATE,
        DELETE
    }

    private final DataLakeCatalogService catalogService;
    private final DataLakeConfigurationService dataLakeConfigurationService;

    /**
     * Guice assisted-inject factory. create() takes no arguments, so both services come from the
     * injector.
     */
    public interface Factory extends SystemJob.Factory<DataLakeCatalogConfigRefreshJob> {
        @Override
        DataLakeCatalogConfigRefreshJob create();
    }

    @AssistedInject
    public DataLakeCatalogConfigRefreshJob(final DataLakeCatalogService catalogService,
                                           final DataLakeConfigurationService dataLakeConfigurationService) {
        this.catalogService = catalogService;
        this.dataLakeConfigurationService = dataLakeConfigurationService;
    }

    @Override
    public SystemJobResult execute(final Config config, final SystemJobContext ctx) throws JobExecutionException {
        try {
            // A null action makes this switch throw NullPointerException, which the catch below
            // turns into an error result like any other failure.
            switch (config.action()) {
                case UPDATE -> {
                    // Configurations deleted in the meantime are skipped.
                    final List<DataLakeArchivingConfiguration> configurations = config.configIds().stream()
                            .map(dataLakeConfigurationService::get)
                            .flatMap(Optional::stream)
                            .toList();
                    catalogService.populateCatalogFromArchiveConfigs(configurations);
                }
                // removeOrphans takes a list, so the id set is copied. The list's order is the
                // set's iteration order, which Set.copyOf leaves unspecified.
                case DELETE -> catalogService.removeOrphans(List.copyOf(config.configIds()));
            }
            return SystemJobResult.success();
        } catch (final Exception e) {
            LOG.error("Error refreshing catalog for archiving configurations <{}>", config.configIds(), e);
            return SystemJobResult.withError();
        }
    }

    @JsonDeserialize(builder = Config.Builder.class)
    @JsonTypeName(TYPE_NAME)
    public record Config(@JsonProperty("type") String type,
                         @JsonProperty("action") Action action,
                         @JsonProperty("config_ids") Set<String> configIds) implements SystemJobConfig {

        @Override
        public SystemJobInfo toInfo() {
            return SystemJobInfo.builder()
                    .type(type())
                    .description("Refreshes the Data Lake catalog entries of archiving configurations.")
                    .statusInfo(StringUtils.f("Refreshing catalog for %d configuration(s) (action: %s).", configIds().size(), action()))
                    .isCancelable(false)
                    .reportsProgress(false)
                    .build();
        }

        public static class Builder implements SystemJobConfig.Builder<Builder> {
            private String type = TYPE_NAME;
            private Action action;
            /**
             * Defaults to an empty set, so a config without config_ids runs on no ids: UPDATE
             * hands an empty list to the catalog service, and DELETE hands an empty list to
             * removeOrphans.
             */
            private Set<String> configIds = Set.of();

            @JsonCreator
            public static Builder create() {
                return new Builder();
            }

            @Override
            @JsonProperty("type")
            public Builder type(String type) {
                this.type = type;
                return this;
            }

            @JsonProperty("action")
            public Builder action(Action action) {
                this.action = action;
                return this;
            }

            @JsonProperty("config_ids")
            public Builder configIds(Set<String> configIds) {
                // Set.copyOf makes an immutable copy and throws NullPointerException on a null set
                // or a null element. Duplicates collapse, so ["a", "a"] becomes {"a"}.
                this.configIds = Set.copyOf(configIds);
                return this;
            }

            public Config build() {
                return new Config(TYPE_NAME, action, configIds);
            }
        }
    }

    /**
     * The resulting Config always carries TYPE_NAME as its type. A null configIds throws
     * NullPointerException from Set.copyOf.
     */
    public static Config createConfig(final Action action, final Set<String> configIds) {
        return Config.Builder.create()
                .action(action)
                .configIds(configIds)
                .build();
    }
}
