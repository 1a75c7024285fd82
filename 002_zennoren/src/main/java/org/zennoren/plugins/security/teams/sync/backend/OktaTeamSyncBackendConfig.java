package org.zennoren.plugins.security.teams.sync.backend;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.security.encryption.EncryptedValue;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendConfig;

/**
 * Team sync for an Okta auth service: groups are read through the Okta API with this API token;
 * the Okta domain comes from the auth service's base URL.
 */
@JsonDeserialize(builder = OktaTeamSyncBackendConfig.Builder.class)
@JsonTypeName(OktaTeamSyncBackend.TYPE_NAME)
@AutoValue
public abstract class OktaTeamSyncBackendConfig implements TeamSyncBackendConfig {
    static final String FIELD_OKTA_API_TOKEN = "okta_api_token";

    @JsonProperty(FIELD_OKTA_API_TOKEN)
    public abstract EncryptedValue oktaApiToken();

    /**
     * A token that is kept from the stored configuration counts as given.
     */
    @Override
    public void validate(ValidationResult result) {
        if (!oktaApiToken().isSet() && !oktaApiToken().isKeepValue()) {
            result.addError(FIELD_OKTA_API_TOKEN, "Okta API token cannot be empty.");
        }
    }

    public abstract Builder toBuilder();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public static abstract class Builder implements TeamSyncBackendConfig.Builder<Builder> {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_OktaTeamSyncBackendConfig.Builder()
                    .type(OktaTeamSyncBackend.TYPE_NAME)
                    .oktaApiToken(EncryptedValue.createUnset());
        }

        @JsonProperty(FIELD_OKTA_API_TOKEN)
        public abstract Builder oktaApiToken(EncryptedValue oktaApiToken);

        public abstract OktaTeamSyncBackendConfig build();
    }
}
