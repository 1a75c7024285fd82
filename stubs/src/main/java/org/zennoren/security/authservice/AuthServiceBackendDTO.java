// Stand-in for the host server's stored auth service backend: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authservice;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

import java.time.ZoneId;
import java.util.Optional;
import java.util.Set;

/** A configured auth service: its title, the roles and time zone new users get, and its type's settings. */
public record AuthServiceBackendDTO(@Id @ObjectId @JsonProperty("id") String id,
                                    @JsonProperty("title") String title,
                                    @JsonProperty("description") String description,
                                    @JsonProperty("default_roles") Set<String> defaultRoles,
                                    @JsonProperty("default_user_timezone") Optional<ZoneId> defaultUserTimezone,
                                    @JsonProperty("config") AuthServiceBackendConfig config) implements MongoEntity {
    public AuthServiceBackendDTO {
        defaultRoles = defaultRoles == null ? Set.of() : defaultRoles;
        defaultUserTimezone = defaultUserTimezone == null ? Optional.empty() : defaultUserTimezone;
    }

    public AuthServiceBackendDTO(String id, String title, String description, AuthServiceBackendConfig config) {
        this(id, title, description, Set.of(), Optional.empty(), config);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().id(id).title(title).description(description).defaultRoles(defaultRoles)
                .defaultUserTimezone(defaultUserTimezone.orElse(null)).config(config);
    }

    public static final class Builder {
        private String id;
        private String title;
        private String description = "";
        private Set<String> defaultRoles = Set.of();
        private ZoneId defaultUserTimezone;
        private AuthServiceBackendConfig config;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder defaultRoles(Set<String> defaultRoles) {
            this.defaultRoles = defaultRoles;
            return this;
        }

        public Builder defaultUserTimezone(ZoneId defaultUserTimezone) {
            this.defaultUserTimezone = defaultUserTimezone;
            return this;
        }

        public Builder config(AuthServiceBackendConfig config) {
            this.config = config;
            return this;
        }

        public AuthServiceBackendDTO build() {
            return new AuthServiceBackendDTO(id, title, description, defaultRoles, Optional.ofNullable(defaultUserTimezone), config);
        }
    }
}
