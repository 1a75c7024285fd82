/*
 * Immutable AutoValue holding the time range, stream set and query that RetrievalBase uses to look
 * up indices and build its filter. The overloads copy those three properties from the
 * field-metrics, PDF and metric-group creation commands.
 */
package org.zennoren.plugins.enterprise.es6.outliers;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.google.auto.value.AutoValue;

import java.util.Set;

import org.zennoren.plugins.outliers.fieldmetrics.CreateFieldMetricsAggregationCommand;
import org.zennoren.plugins.outliers.metricgroup.CreateMetricGroupAggregationCommand;
import org.zennoren.plugins.outliers.pdf.CreatePDFAggregationCommand;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

@JsonAutoDetect
@AutoValue
public abstract class RetrieveMetricsCommand {
    public abstract TimeRange timerange();

    public abstract Set<String> streams();

    public abstract String query();

    /**
     * The AutoValue constructor throws NullPointerException for a null argument, since no property
     * is marked nullable; an empty query is allowed and later treated as "*".
     */
    public static RetrieveMetricsCommand create(TimeRange timerange, Set<String> streams, String query) {
        return new AutoValue_RetrieveMetricsCommand(timerange, streams, query);
    }

    /**
     * Keeps only the time range, streams and query; other properties of the source command are not
     * carried over.
     */
    public static RetrieveMetricsCommand create(CreateFieldMetricsAggregationCommand command) {
        return create(command.timerange(), command.streams(), command.query());
    }

    public static RetrieveMetricsCommand create(CreatePDFAggregationCommand command) {
        return create(command.timerange(), command.streams(), command.query());
    }

    public static RetrieveMetricsCommand create(CreateMetricGroupAggregationCommand command) {
        return create(command.timerange(), command.streams(), command.query());
    }
}
