package org.zennoren.plugins.securityapp.asset.checkpointing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * The update time (as the Falcon API writes it) from which the next CrowdStrike sync fetches
 * vulnerabilities.
 */
@JsonTypeName(CrowdStrikeCheckpoint.TYPE)
public record CrowdStrikeCheckpoint(@JsonProperty("type") String type,
                                    @JsonProperty("updated_after") String updatedAfter) implements ScanCheckpoint {
    public static final String TYPE = "crowdstrike_checkpoint";

    @JsonCreator
    public CrowdStrikeCheckpoint {
        type = TYPE;
    }

    public static CrowdStrikeCheckpoint of(String updatedAfter) {
        return new CrowdStrikeCheckpoint(TYPE, updatedAfter);
    }
}
