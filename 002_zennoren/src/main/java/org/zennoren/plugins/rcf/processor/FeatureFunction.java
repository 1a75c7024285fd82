package org.zennoren.plugins.rcf.processor;

import java.util.function.Function;

import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Average;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Cardinality;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Count;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Max;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Min;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Sum;

/**
 * Per-field metric aggregation to compute for each timeseries bucket. Thin wrapper around an equivalent views
 * {@link SeriesSpec series spec}.
 *
 * This wrapper is still useful for:
 * <ul>
 *     <li>Single place to map between front-end and back-end terminology</li>
 *     <li>Does not allow nested metrics. This restricts the API space we expose, and can be changed later on if needed</li>
 * </ul>
 */
public enum FeatureFunction {
    /**
     * The short type strings are the front-end names; each builds a single-field series with no
     * nested metrics.
     */
    MAX("max", f -> Max.builder().field(f).build()),
    MIN("min", f -> Min.builder().field(f).build()),
    AVG("avg", f -> Average.builder().field(f).build()),
    SUM("sum", f -> Sum.builder().field(f).build()),
    COUNT("count", f -> Count.builder().field(f).build()),
    CARD("card", f -> Cardinality.builder().field(f).build());

    private final String seriesType;
    private final Function<String, SeriesSpec> seriesBuilder;

    FeatureFunction(String seriesType, Function<String, SeriesSpec> seriesBuilder) {
        this.seriesType = seriesType;
        this.seriesBuilder = seriesBuilder;
    }

    /**
     * Unique identifier of this feature function type.
     */
    public String type() {
        // Differs from name(): CARD has type "card", so match against type() when mapping
        // front-end values.
        return seriesType;
    }

    /**
     * Return the simplest views spec for a series that captures this functions aggregation type on the given
     * field.
     */
    public SeriesSpec build(String field) {
        return seriesBuilder.apply(field);
    }
}
