/*
 * Immutable value holding the time range, stream ids and query string that a metrics retrieval
 * needs. The overloaded factories copy those three values from each kind of aggregation creation
 * command.
 */
package org.zennoren.plugins.enterprise.es7.outliers;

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

    /**
     * RetrievalBase treats an empty query as matching all documents.
     */
    public abstract String query();


    public static RetrieveMetricsCommand create(TimeRange timerange, Set<String> streams, String query) {
        return new AutoValue_RetrieveMetricsCommand(timerange, streams, query);
    }


    /**
     * Each of these overloads copies only the time range, the streams and the query. Any other
     * settings of the source command are not carried over.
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
