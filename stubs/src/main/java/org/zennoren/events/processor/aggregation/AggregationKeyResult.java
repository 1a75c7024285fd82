// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor.aggregation;

import org.joda.time.DateTime;

import java.util.List;
import java.util.Optional;

/** One row of an aggregation: the group-by key, the time bucket it stands for (if any) and its series values. */
public record AggregationKeyResult(List<String> key, Optional<DateTime> timestamp, List<AggregationSeriesValue> seriesValues) {
}
