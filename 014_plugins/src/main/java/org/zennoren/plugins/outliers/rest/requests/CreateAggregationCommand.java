package org.zennoren.plugins.outliers.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Set;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

/**
 * A request to build a baseline. The "strategy" property names the concrete command
 * (field_metrics, metric_group, pdf); each strategy module registers its command as a subtype.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = CreateAggregationCommand.FIELD_STRATEGY,
        visible = true
)
public interface CreateAggregationCommand {
    String FIELD_STRATEGY = "strategy";

    /**
     * Metric computed per bucket. Constant names are the lowercased values that requests carry in
     * "agg_type".
     */
    enum AggregationType {
        count,
        distinctcount,
        max,
        avg,
        min,
        stddev,
        sum
    }

    /**
     * log10 stores the base-10 logarithm of each value; unify_mac strips ':', '-' and '.' from
     * string keys so that one MAC address written in different forms is one group.
     */
    enum Flags {
        log10,
        unify_mac
    }

    @JsonProperty(FIELD_STRATEGY)
    String strategy();

    @JsonProperty("timerange")
    TimeRange timerange();

    @JsonProperty("streams")
    Set<String> streams();

    @JsonProperty("query")
    String query();

    /**
     * Common builder of the commands; each command's builder checks its own rules in build().
     */
    abstract class Builder<SELF extends Builder<SELF, T>, T extends CreateAggregationCommand> {
        public abstract SELF timerange(TimeRange timerange);

        public abstract SELF streams(Set<String> streams);

        public abstract SELF query(String query);

        public abstract T build();
    }
}
