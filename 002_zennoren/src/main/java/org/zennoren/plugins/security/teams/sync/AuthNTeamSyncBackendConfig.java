/*
 * Configuration for a team sync backend whose only setting of its own is an optional groups claim
 * name, kept under the JSON key groups_claim. Jackson builds it through the nested Builder.
 */
package org.zennoren.plugins.security.teams.sync;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Optional;

import javax.annotation.Nullable;

import org.graylog2.plugin.rest.ValidationResult;

@JsonDeserialize(builder = AuthNTeamSyncBackendConfig.Builder.class)
@AutoValue
public abstract class AuthNTeamSyncBackendConfig implements TeamSyncBackendConfig {

    public static final String FIELD_GROUPS_CLAIM = "groups_claim";

    @JsonProperty(FIELD_GROUPS_CLAIM)
    public abstract Optional<String> groupsClaim();

    /**
     * Accepts every configuration, including one with no groups claim, so nothing is ever added to
     * the validation result.
     */
    @Override
    public void validate(ValidationResult validation) {
        // No-op
    }

    public abstract Builder toBuilder();

    /**
     * Presets the required type, leaving groupsClaim optional; build() fails if type is never set.
     */
    public static Builder builder(String type) {
        return Builder.create()
                .type(type);
    }

    @AutoValue.Builder
    public static abstract class Builder implements TeamSyncBackendConfig.Builder<Builder> {

        /**
         * Jackson starts deserialization here and then calls the annotated setters, so JSON
         * without groups_claim yields an empty Optional.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_AuthNTeamSyncBackendConfig.Builder();
        }

        @JsonProperty(FIELD_GROUPS_CLAIM)
        public abstract Builder groupsClaim(@Nullable String groupsClaim);

        public abstract AuthNTeamSyncBackendConfig build();
    }
}
