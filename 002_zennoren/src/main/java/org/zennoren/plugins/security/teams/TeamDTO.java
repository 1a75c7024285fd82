/*
 * Holds one team as an immutable value that Jackson and MongoDB read and write through Builder.
 * Builder.create presets type, description, users and roles, so only a name must be given before
 * build. toBuilder copies a team so callers can change a field and build a new one. The two auth
 * service fields stay empty Optionals unless set, and only SYNCED teams need them.
 */
package org.zennoren.plugins.security.teams;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A team: a named set of users that holds roles. INTERNAL teams are edited by hand; SYNCED teams
 * come from an auth service (auth_service_id) group (auth_service_uid) and only their roles change.
 */
@AutoValue
@JsonDeserialize(builder = TeamDTO.Builder.class)
public abstract class TeamDTO implements MongoEntity {
    public enum Type {
        INTERNAL, SYNCED
    }

    @Nullable
    @Id
    @ObjectId
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("name")
    public abstract String name();

    @JsonProperty("description")
    public abstract String description();

    @JsonProperty("type")
    public abstract Type type();

    /**
     * The builder setter takes a nullable String, and null yields an empty Optional rather than a
     * missing property.
     */
    @JsonProperty("auth_service_id")
    public abstract Optional<String> authServiceId();

    @JsonProperty("auth_service_uid")
    public abstract Optional<String> authServiceUid();

    @JsonProperty("users")
    public abstract Set<String> users();

    @JsonProperty("roles")
    public abstract Set<String> roles();

    public static Builder builder() {
        return Builder.create();
    }

    /**
     * Copies every field into a new builder, so a change keeps all the other fields of the team.
     */
    public abstract Builder toBuilder();

    /**
     * Unknown JSON fields are skipped rather than failing deserialization of a team.
     */
    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class Builder {
        /** A new team is INTERNAL, with an empty description and no users or roles. */
        @JsonCreator
        public static Builder create() {
            // name has no default, so build throws if it was never set. For example, JSON
            // {"name":"ops"} gives an INTERNAL team "ops" with description "", no users, no roles
            // and empty auth service fields.
            return new AutoValue_TeamDTO.Builder()
                    .type(Type.INTERNAL)
                    .description("")
                    .users(Collections.emptySet())
                    .roles(Collections.emptySet());
        }

        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(@Nullable String id);

        @JsonProperty("name")
        public abstract Builder name(String name);

        @JsonProperty("description")
        public abstract Builder description(String description);

        @JsonProperty("type")
        public abstract Builder type(Type type);

        @JsonProperty("auth_service_id")
        public abstract Builder authServiceId(@Nullable String authServiceId);

        @JsonProperty("auth_service_uid")
        public abstract Builder authServiceUid(@Nullable String authServiceUid);

        @JsonProperty("users")
        public abstract Builder users(Set<String> users);

        @JsonProperty("roles")
        public abstract Builder roles(Set<String> roles);

        public abstract TeamDTO build();
    }
}
