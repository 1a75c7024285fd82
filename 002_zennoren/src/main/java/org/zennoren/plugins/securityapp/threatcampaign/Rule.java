/*
 * JSON form of a rule with its ID, name, database ID and whether it was seen.
 */
package org.zennoren.plugins.securityapp.threatcampaign;

import com.fasterxml.jackson.annotation.JsonProperty;

public record Rule(@JsonProperty("id") String id, @JsonProperty("name") String name,
                   @JsonProperty("db_id") String dbId, @JsonProperty("seen") boolean seen) {
}
