// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor.aggregation;

import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;

import java.util.List;

/** The value of one series for one key of an aggregation. */
public record AggregationSeriesValue(SeriesSpec series, List<String> key, double value) {
}
