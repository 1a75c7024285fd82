/*
 * Declares the SAML team-sync configuration: a group attribute name added to the fields that
 * TeamSyncBackendConfig requires. Jackson reads JSON through the builder that Builder.create
 * returns.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.security.teams.sync.TeamSyncBackendConfig;
import org.graylog2.plugin.rest.ValidationResult;

@AutoValue
@JsonDeserialize(builder = SAMLTeamSyncBackendConfig.Builder.class)
public abstract class SAMLTeamSyncBackendConfig implements TeamSyncBackendConfig {
    public static final String FIELD_GROUP_ATTRIBUTE_NAME = "group_attribute_name";

    @JsonProperty(FIELD_GROUP_ATTRIBUTE_NAME)
    public abstract Optional<String> groupAttributeName();

    /**
     * Adds nothing to the result, so every config passes this check.
     */
    @Override
    public void validate(ValidationResult validationResult) {
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder implements TeamSyncBackendConfig.Builder<Builder> {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_SAMLTeamSyncBackendConfig.Builder();
        }

        /**
         * Maps the group_attribute_name JSON key; null is accepted here.
         */
        @JsonProperty(FIELD_GROUP_ATTRIBUTE_NAME)
        public abstract Builder groupAttributeName(@Nullable String groupAttributeName);

        public abstract SAMLTeamSyncBackendConfig build();
    }

    /**
     * Starts a builder with the given type already set; the other required properties still have
     * to be set before build.
     */
    public static Builder builder(String type) {
        return Builder.create().type(type);
    }

    public static SAMLTeamSyncBackendConfig empty() {
        return builder("saml").build();
    }
}
