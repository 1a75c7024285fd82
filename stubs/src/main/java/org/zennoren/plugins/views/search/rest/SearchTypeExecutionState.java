// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

/** Paging of one search type in a run. */
public record SearchTypeExecutionState(@JsonProperty("limit") Optional<Integer> limit,
                                       @JsonProperty("offset") Optional<Integer> offset,
                                       @JsonProperty("search_after") java.util.List<Object> searchAfter) {
    public SearchTypeExecutionState(Optional<Integer> limit, Optional<Integer> offset) {
        this(limit, offset, null);
    }

    public static SearchTypeExecutionState from(ExecutionStateGlobalOverride globalOverride) {
        return new SearchTypeExecutionState(globalOverride.limit(), globalOverride.offset());
    }
}
