// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.explain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/** A stream whose data for a query lies (also) somewhere other than the search server, and where. */
public record DataRoutedStream(@JsonProperty("stream_title") String streamTitle,
                               @JsonProperty("stream_id") String streamId,
                               @JsonProperty("destination") String destination,
                               @JsonProperty("from") Instant from,
                               @JsonProperty("to") Instant to) {
}
