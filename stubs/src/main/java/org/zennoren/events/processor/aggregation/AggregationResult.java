// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.processor.aggregation;

import org.zennoren.plugins.views.search.SearchType;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** The rows of an aggregation search, the streams its messages came from, and the results of extra search types by id. */
public record AggregationResult(List<AggregationKeyResult> keyResults,
                                Set<String> sourceStreams,
                                Map<String, SearchType.Result> additionalResults) {
    public static AggregationResult empty() {
        return new AggregationResult(List.of(), Set.of(), Map.of());
    }
}
