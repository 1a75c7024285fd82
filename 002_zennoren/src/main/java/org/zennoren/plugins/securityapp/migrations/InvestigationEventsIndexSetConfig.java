package org.zennoren.plugins.securityapp.migrations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Cluster config holding the id of the index set of the investigation events, written when they are set up.
 */
public record InvestigationEventsIndexSetConfig(@JsonProperty("index_set_id") String indexSetId) {
    @JsonCreator
    public static InvestigationEventsIndexSetConfig create(@JsonProperty("index_set_id") String indexSetId) {
        return new InvestigationEventsIndexSetConfig(indexSetId);
    }
}
