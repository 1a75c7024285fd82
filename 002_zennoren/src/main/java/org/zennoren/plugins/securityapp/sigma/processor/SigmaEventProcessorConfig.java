/*
 * Holds the immutable config of a Sigma event definition and normalizes it in the compact
 * constructor, which both Jackson (through @JsonCreator) and Builder.build() go through. That
 * constructor forces the type to sigma-v1, requires sigmaRuleId and turns null collections into
 * empty immutable ones, so readers never see null collections. Whether the config is a count
 * correlation depends only on correlatedRuleId. Changes are made with toBuilder(), setting the
 * values and build(), which gives a new normalized record.
 */
package org.zennoren.plugins.securityapp.sigma.processor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Set;

import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.events.processor.aggregation.AggregationConditions;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;

/**
 * The config of the event definition of a Sigma rule: the stored rule (sigma_rule_id) and its id in
 * the Sigma source, the streams and filters searched, the window and schedule. Count correlations
 * also carry the stored correlated rule, the group-by fields, the series and the conditions on them.
 */
@JsonTypeName(SigmaEventProcessorConfig.TYPE_NAME)
@JsonIgnoreProperties(ignoreUnknown = true)
public record SigmaEventProcessorConfig(@JsonProperty("type") String type,
                                        @JsonProperty("sigma_rule_id") String sigmaRuleId,
                                        @JsonProperty("sigma_rule_source_id") @Nullable String sigmaRuleSourceId,
                                        @JsonProperty("streams") Set<String> streams,
                                        @JsonProperty("stream_categories") Set<String> streamCategories,
                                        @JsonProperty("search_within_ms") long searchWithinMs,
                                        @JsonProperty("execute_every_ms") long executeEveryMs,
                                        @JsonProperty("use_cron_scheduling") boolean useCronScheduling,
                                        @JsonProperty("cron_expression") @Nullable String cronExpression,
                                        @JsonProperty("cron_timezone") @Nullable String cronTimezone,
                                        @JsonProperty("filters") List<UsedSearchFilter> filters,
                                        @JsonProperty("correlated_rule_id") @Nullable String correlatedRuleId,
                                        @JsonProperty("group_by") List<String> groupBy,
                                        @JsonProperty("conditions") @Nullable AggregationConditions conditions,
                                        @JsonProperty("series") List<SeriesSpec> series) implements EventProcessorConfig {
    public static final String TYPE_NAME = "sigma-v1";

    @JsonCreator
    public SigmaEventProcessorConfig {
        // Overwrites whatever type was given, so every built or read config reports sigma-v1.
        type = TYPE_NAME;
        // The only required property; JSON input or a builder without sigma_rule_id fails here
        // with IllegalStateException.
        if (sigmaRuleId == null) {
            throw new IllegalStateException("Missing required properties: sigmaRuleId");
        }
        // Null becomes an empty collection and any other value an immutable copy, so later changes
        // to the caller's collection do not reach the record; Set.copyOf and List.copyOf throw
        // NullPointerException on null elements.
        streams = streams == null ? Set.of() : Set.copyOf(streams);
        streamCategories = streamCategories == null ? Set.of() : Set.copyOf(streamCategories);
        filters = filters == null ? List.of() : List.copyOf(filters);
        groupBy = groupBy == null ? List.of() : List.copyOf(groupBy);
        series = series == null ? List.of() : List.copyOf(series);
    }

    /** A rule that correlates the events of another stored rule (event or value count). */
    public boolean isCountCorrelation() {
        // When true, SigmaEventProcessor takes the query from the stored rule with this id and
        // uses groupBy, series and conditions.
        return correlatedRuleId != null;
    }

    @Override
    public EventProcessorConfig updateFilters(List<UsedSearchFilter> filters) {
        // Records are immutable, so this returns a new config with only the filters replaced; null
        // filters become an empty list.
        return toBuilder().filters(filters).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * type is not copied because the constructor sets it; every other property is, so
     * toBuilder().build() equals this config.
     */
    public Builder toBuilder() {
        return new Builder().sigmaRuleId(sigmaRuleId).sigmaRuleSourceId(sigmaRuleSourceId).streams(streams)
                .streamCategories(streamCategories).searchWithinMs(searchWithinMs).executeEveryMs(executeEveryMs)
                .useCronScheduling(useCronScheduling).cronExpression(cronExpression).cronTimezone(cronTimezone)
                .filters(filters).correlatedRuleId(correlatedRuleId).groupBy(groupBy).conditions(conditions).series(series);
    }

    /**
     * Unset fields stay null, 0 or false and are normalized by the constructor when build() runs.
     */
    public static final class Builder {
        private String sigmaRuleId;
        private String sigmaRuleSourceId;
        private Set<String> streams;
        private Set<String> streamCategories;
        private long searchWithinMs;
        private long executeEveryMs;
        private boolean useCronScheduling;
        private String cronExpression;
        private String cronTimezone;
        private List<UsedSearchFilter> filters;
        private String correlatedRuleId;
        private List<String> groupBy;
        private AggregationConditions conditions;
        private List<SeriesSpec> series;

        public Builder sigmaRuleId(String sigmaRuleId) {
            this.sigmaRuleId = sigmaRuleId;
            return this;
        }

        public Builder sigmaRuleSourceId(String sigmaRuleSourceId) {
            this.sigmaRuleSourceId = sigmaRuleSourceId;
            return this;
        }

        public Builder streams(Set<String> streams) {
            this.streams = streams;
            return this;
        }

        public Builder streamCategories(Set<String> streamCategories) {
            this.streamCategories = streamCategories;
            return this;
        }

        public Builder searchWithinMs(long searchWithinMs) {
            this.searchWithinMs = searchWithinMs;
            return this;
        }

        public Builder executeEveryMs(long executeEveryMs) {
            this.executeEveryMs = executeEveryMs;
            return this;
        }

        public Builder useCronScheduling(boolean useCronScheduling) {
            this.useCronScheduling = useCronScheduling;
            return this;
        }

        public Builder cronExpression(String cronExpression) {
            this.cronExpression = cronExpression;
            return this;
        }

        public Builder cronTimezone(String cronTimezone) {
            this.cronTimezone = cronTimezone;
            return this;
        }

        public Builder filters(List<UsedSearchFilter> filters) {
            this.filters = filters;
            return this;
        }

        /**
         * A non-null id here makes the built config a count correlation.
         */
        public Builder correlatedRuleId(String correlatedRuleId) {
            this.correlatedRuleId = correlatedRuleId;
            return this;
        }

        public Builder groupBy(List<String> groupBy) {
            this.groupBy = groupBy;
            return this;
        }

        public Builder conditions(AggregationConditions conditions) {
            this.conditions = conditions;
            return this;
        }

        public Builder series(List<SeriesSpec> series) {
            this.series = series;
            return this;
        }

        /**
         * Example: builder().sigmaRuleId("r1").build() gives empty streams, filters, groupBy and
         * series, a 0 ms window and interval, cron off and isCountCorrelation() false; without
         * sigmaRuleId, build() throws.
         */
        public SigmaEventProcessorConfig build() {
            return new SigmaEventProcessorConfig(TYPE_NAME, sigmaRuleId, sigmaRuleSourceId, streams, streamCategories,
                    searchWithinMs, executeEveryMs, useCronScheduling, cronExpression, cronTimezone, filters,
                    correlatedRuleId, groupBy, conditions, series);
        }
    }
}
