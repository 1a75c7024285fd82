// Stand-in for the host server's system job API: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.models.system;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

/** What the REST API reports about a running system job. */
public record SystemJobSummary(@JsonProperty("id") String id,
                               @JsonProperty("description") String description,
                               @JsonProperty("name") String name,
                               @JsonProperty("info") String info,
                               @JsonProperty("node_id") String nodeId,
                               @JsonProperty("started_at") DateTime startedAt,
                               @JsonProperty("percent_complete") int percentComplete,
                               @JsonProperty("is_cancelable") boolean isCancelable,
                               @JsonProperty("provides_progress") boolean providesProgress) {
    public static SystemJobSummary create(String id, String description, String name, String info, String nodeId,
                                          DateTime startedAt, int percentComplete, boolean isCancelable, boolean providesProgress) {
        return new SystemJobSummary(id, description, name, info, nodeId, startedAt, percentComplete, isCancelable, providesProgress);
    }
}
