/*
 * Immutable AutoValue configuration for the AuthN team sync backend, which Jackson deserialises
 * through the generated builder.
 */
package org.zennoren.plugins.security.teams.sync;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

@AutoValue
@JsonDeserialize(builder = AuthNTeamSyncBackendConfig.Builder.class)
public abstract class AuthNTeamSyncBackendConfig implements TeamSyncBackendConfig {
    public abstract Builder toBuilder();

    /**
     * Presets the type property, which comes from TeamSyncBackendConfig.Builder.
     */
    public static Builder builder(String type) {
        return Builder.create().type(type);
    }

    @AutoValue.Builder
    public abstract static class Builder implements TeamSyncBackendConfig.Builder<Builder> {
        /**
         * Jackson begins deserialisation with this empty generated builder, fills its properties,
         * then calls build.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_AuthNTeamSyncBackendConfig.Builder();
        }

        public abstract AuthNTeamSyncBackendConfig build();
    }
}
