/*
 * Holds the request for testing a team sync backend: an optional auth service backend id plus the
 * auth service and team sync backend configurations. Jackson reads JSON into it by getting an
 * empty builder from create(), calling the annotated setters for each key found, then calling
 * build() to produce the immutable value.
 */
package org.zennoren.plugins.security.teams.sync.test;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.security.authservice.AuthServiceBackendDTO;

@JsonDeserialize(builder = TeamSyncTestBackendRequest.Builder.class)
@AutoValue
public abstract class TeamSyncTestBackendRequest {
    /**
     * These key names are shared by the getters and the builder setters, so JSON written from an
     * instance uses the same keys that deserialization reads.
     */
    private static final String FIELD_AUTH_SERVICE_BACKEND_ID = "auth_service_backend_id";
    private static final String FIELD_AUTH_SERVICE_BACKEND_CONFIGURATION = "auth_service_backend_configuration";
    private static final String FIELD_TEAM_SYNC_BACKEND_CONFIGURATION = "team_sync_backend_configuration";


    /**
     * An absent key leaves this empty rather than failing the build.
     */
    @JsonProperty(FIELD_AUTH_SERVICE_BACKEND_ID)
    public abstract Optional<String> authServiceBackendId();

    @JsonProperty(FIELD_AUTH_SERVICE_BACKEND_CONFIGURATION)
    public abstract AuthServiceBackendDTO authServiceBackendConfiguration();

    @JsonProperty(FIELD_TEAM_SYNC_BACKEND_CONFIGURATION)
    public abstract TeamSyncBackendDTO teamSyncBackendConfiguration();


    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Jackson calls this factory to obtain the empty builder before applying any properties.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_TeamSyncTestBackendRequest.Builder();
        }

        @JsonProperty(FIELD_AUTH_SERVICE_BACKEND_ID)
        public abstract Builder authServiceBackendId(@Nullable String id);

        @JsonProperty(FIELD_AUTH_SERVICE_BACKEND_CONFIGURATION)
        public abstract Builder authServiceBackendConfiguration(AuthServiceBackendDTO backendConfiguration);

        @JsonProperty(FIELD_TEAM_SYNC_BACKEND_CONFIGURATION)
        public abstract Builder teamSyncBackendConfiguration(TeamSyncBackendDTO backendConfiguration);

        /**
         * Throws IllegalStateException if either configuration was never set, because those
         * properties are neither Optional nor Nullable.
         */
        public abstract TeamSyncTestBackendRequest build();
    }
}
