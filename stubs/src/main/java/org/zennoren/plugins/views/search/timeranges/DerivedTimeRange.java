// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.timeranges;

import com.fasterxml.jackson.annotation.JsonValue;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

/** The time range of a search type, given as it was written (absolute, relative, keyword or offset). */
public record DerivedTimeRange(@JsonValue TimeRange value) {
    public static DerivedTimeRange of(TimeRange timeRange) {
        return new DerivedTimeRange(timeRange);
    }
}
