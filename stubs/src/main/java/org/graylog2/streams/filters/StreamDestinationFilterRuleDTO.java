// Stand-in for the host server's stream destination filters: the server that loads the plug-ins is not part of this project.
package org.graylog2.streams.filters;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A rule that keeps matching messages of a stream away from one destination ("indexer",
 * "data-lake", an output); stored in the "stream_destination_filters" collection.
 */
public record StreamDestinationFilterRuleDTO(@JsonProperty("id") String id,
                                             @JsonProperty("stream_id") String streamId,
                                             @JsonProperty("title") String title,
                                             @JsonProperty("destination_type") String destinationType,
                                             @JsonProperty("status") Status status) {
    public enum Status {
        ENABLED,
        DISABLED
    }
}
