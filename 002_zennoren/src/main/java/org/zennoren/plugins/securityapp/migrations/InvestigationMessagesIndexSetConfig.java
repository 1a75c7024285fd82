package org.zennoren.plugins.securityapp.migrations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Cluster config holding the id of the index set of the investigation messages, written when they are set up.
 */
public record InvestigationMessagesIndexSetConfig(@JsonProperty("index_set_id") String indexSetId) {
    @JsonCreator
    public static InvestigationMessagesIndexSetConfig create(@JsonProperty("index_set_id") String indexSetId) {
        return new InvestigationMessagesIndexSetConfig(indexSetId);
    }
}
