/*
 * Jackson target for one group entry returned for a user, reading the group id and its profile's
 * name and description. Each level deserializes through a builder from its @JsonCreator factory,
 * with unknown keys skipped at both levels. The id and profile are required, while name and
 * description are Optional, so a group without them still deserializes.
 */
package org.zennoren.plugins.cloud.users.okta.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Optional;

import javax.annotation.Nullable;

@JsonDeserialize(builder = UserGroupsResponse.Builder.class)
@AutoValue
public abstract class UserGroupsResponse {

    private static final String ID = "id";
    private static final String PROFILE = "profile";

    @JsonProperty(ID)
    public abstract String id();

    @JsonProperty(PROFILE)
    public abstract GroupProfile profile();

    public static Builder builder() {
        return new AutoValue_UserGroupsResponse.Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_UserGroupsResponse.Builder();
        }

        @JsonProperty(ID)
        public abstract Builder id(String id);

        @JsonProperty(PROFILE)
        public abstract Builder profile(GroupProfile profile);

        public abstract UserGroupsResponse build();
    }

    /**
     * The nested type needs its own builder annotation because Jackson looks up a deserializer for
     * the profile property separately from the outer object.
     */
    @JsonDeserialize(builder = GroupProfile.Builder.class)
    @AutoValue
    public abstract static class GroupProfile {

        private static final String NAME = "name";
        private static final String DESCRIPTION = "description";

        @JsonProperty(NAME)
        public abstract Optional<String> name();

        @JsonProperty(DESCRIPTION)
        public abstract Optional<String> description();

        public static Builder builder() {
            return new AutoValue_UserGroupsResponse_GroupProfile.Builder();
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        @AutoValue.Builder
        public abstract static class Builder {
            @JsonCreator
            public static Builder create() {
                return new AutoValue_UserGroupsResponse_GroupProfile.Builder();
            }

            /**
             * Takes a nullable String for an Optional property: a null or missing key leaves
             * name() empty, while "Admins" becomes Optional.of("Admins").
             */
            @JsonProperty(NAME)
            public abstract Builder name(@Nullable String name);

            @JsonProperty(DESCRIPTION)
            public abstract Builder description(@Nullable String description);

            public abstract GroupProfile build();
        }
    }
}
