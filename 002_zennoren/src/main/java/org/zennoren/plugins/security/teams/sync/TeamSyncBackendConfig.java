package org.zennoren.plugins.security.teams.sync;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.graylog2.plugin.rest.ValidationResult;

/**
 * The settings of one kind of team sync backend. JSON names the kind under "type", which is also
 * the key of the backend factory that TeamSyncService picks.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = TeamSyncBackendConfig.TYPE_FIELD, visible = true)
public interface TeamSyncBackendConfig {
    String TYPE_FIELD = "type";

    @JsonProperty(TYPE_FIELD)
    String type();

    /**
     * Adds an error per invalid field to the result.
     */
    void validate(ValidationResult result);

    interface Builder<SELF> {
        @JsonProperty(TYPE_FIELD)
        SELF type(String type);
    }
}
