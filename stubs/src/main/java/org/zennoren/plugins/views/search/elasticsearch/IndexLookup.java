// Stand-in for the host server's index lookup: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.elasticsearch;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

import java.util.Set;

/**
 * The host finds the indices that hold messages of the given streams in a time range from its index
 * ranges. The host example keeps no index ranges (it has no search server), so no index is found.
 */
public class IndexLookup {
    public Set<String> indexNamesForStreamsInTimeRange(Set<String> streamIds, TimeRange timeRange) {
        return Set.of();
    }
}
