package org.zennoren.plugins.securityapp.migrations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Cluster config holding the id of the stream of the investigation events, written when they are set up.
 */
public record InvestigationEventsStreamConfig(@JsonProperty("stream_id") String streamId) {
    @JsonCreator
    public static InvestigationEventsStreamConfig create(@JsonProperty("stream_id") String streamId) {
        return new InvestigationEventsStreamConfig(streamId);
    }
}
