/*
 * Wraps a set of team summaries under the JSON key "teams". create() is both the Jackson
 * constructor and the factory used in code, so output and input share one shape.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Set;

import org.zennoren.plugins.securityapp.common.model.SimpleTeamDto;

@JsonAutoDetect
@AutoValue
public abstract class TeamsResponse {
    @JsonProperty("teams")
    public abstract Set<SimpleTeamDto> teams();

    @JsonCreator
    public static TeamsResponse create(@JsonProperty("teams") Set<SimpleTeamDto> teams) {
        return new AutoValue_TeamsResponse(teams);
    }
}
