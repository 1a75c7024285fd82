/*
 * Holds the immutable SAML team-sync settings built by AutoValue: an optional attribute name and a
 * set of allowed group names. Jackson deserializes it through the Builder, starting from create(),
 * which presets allowedGroups to an empty set. builder(backendId) adds the type, and empty()
 * yields a config of type "saml" with no attribute name and no allowed groups.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.security.teams.sync.TeamSyncBackendConfig;
import org.graylog2.plugin.rest.ValidationResult;

/**
 * Configuration class for the SAML team sync backend.
 * Defines which SAML group attribute mappings should be considered.
 */
@AutoValue
@JsonDeserialize(builder = SAMLTeamSyncBackendConfig.Builder.class)
public abstract class SAMLTeamSyncBackendConfig implements TeamSyncBackendConfig {

    /**
     * These keys are shared by the getters and the builder setters, so the serialized and
     * deserialized JSON names always match.
     */
    public static final String FIELD_GROUP_ATTRIBUTE_NAME = "group_attribute_name";
    public static final String FIELD_ALLOWED_GROUPS = "allowed_groups";

    @JsonProperty(FIELD_GROUP_ATTRIBUTE_NAME)
    public abstract Optional<String> groupAttributeName();

    @JsonProperty(FIELD_ALLOWED_GROUPS)
    public abstract Set<String> allowedGroups();

    /**
     * Adds no errors to the result, so any combination of values passes validation.
     */
    @Override
    public void validate(ValidationResult validationResult) {

    }

    public abstract SAMLTeamSyncBackendConfig.Builder toBuilder();

    /**
     * Only the type is set here; the other properties keep the defaults from create().
     */
    public static SAMLTeamSyncBackendConfig.Builder builder(String backendId) {
        return SAMLTeamSyncBackendConfig.Builder.create()
                .type(backendId);
    }

    public static SAMLTeamSyncBackendConfig empty() {
        return builder("saml").build();
    }

    @AutoValue.Builder
    public static abstract class Builder implements TeamSyncBackendConfig.Builder<SAMLTeamSyncBackendConfig.Builder> {
        /**
         * Because Jackson starts from this builder, JSON without allowed_groups still builds with
         * an empty set instead of failing on an unset property.
         */
        @JsonCreator
        public static SAMLTeamSyncBackendConfig.Builder create() {
            return new AutoValue_SAMLTeamSyncBackendConfig.Builder()
                    .allowedGroups(Set.of())
                    ;
        }

        /**
         * A null argument leaves the Optional property empty.
         */
        @JsonProperty(FIELD_GROUP_ATTRIBUTE_NAME)
        public abstract Builder groupAttributeName(@Nullable String groupAttributeName);

        @JsonProperty(FIELD_ALLOWED_GROUPS)
        public abstract SAMLTeamSyncBackendConfig.Builder allowedGroups(Set<String> allowedGroups);

        public abstract SAMLTeamSyncBackendConfig build();
    }
}
