// Stand-in for the host server's user details from an auth service: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authservice;

import java.time.ZoneId;
import java.util.Optional;
import java.util.Set;

/** A user as an auth service backend describes it; databaseId is set once the user is stored. */
public record UserDetails(String authServiceType,
                          String authServiceId,
                          String base64AuthServiceUid,
                          String username,
                          String fullName,
                          String firstName,
                          String lastName,
                          String email,
                          boolean accountIsEnabled,
                          boolean isExternal,
                          Set<String> defaultRoles,
                          ZoneId timezone,
                          Set<String> groupsFromAuthN,
                          String dbId) {
    public Optional<String> databaseId() {
        return Optional.ofNullable(dbId);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().authServiceType(authServiceType).authServiceId(authServiceId)
                .base64AuthServiceUid(base64AuthServiceUid).username(username).fullName(fullName)
                .firstName(firstName).lastName(lastName).email(email).accountIsEnabled(accountIsEnabled)
                .isExternal(isExternal).defaultRoles(defaultRoles).timezone(timezone)
                .groupsFromAuthN(groupsFromAuthN).databaseId(dbId);
    }

    public static final class Builder {
        private String authServiceType;
        private String authServiceId;
        private String base64AuthServiceUid;
        private String username;
        private String fullName;
        private String firstName;
        private String lastName;
        private String email;
        private boolean accountIsEnabled = true;
        private boolean isExternal;
        private Set<String> defaultRoles = Set.of();
        private ZoneId timezone;
        private Set<String> groupsFromAuthN = Set.of();
        private String databaseId;

        public Builder authServiceType(String value) {
            this.authServiceType = value;
            return this;
        }

        public Builder authServiceId(String value) {
            this.authServiceId = value;
            return this;
        }

        public Builder base64AuthServiceUid(String value) {
            this.base64AuthServiceUid = value;
            return this;
        }

        public Builder username(String value) {
            this.username = value;
            return this;
        }

        public Builder fullName(String value) {
            this.fullName = value;
            return this;
        }

        public Builder firstName(String value) {
            this.firstName = value;
            return this;
        }

        public Builder lastName(String value) {
            this.lastName = value;
            return this;
        }

        public Builder email(String value) {
            this.email = value;
            return this;
        }

        public Builder accountIsEnabled(boolean value) {
            this.accountIsEnabled = value;
            return this;
        }

        public Builder isExternal(boolean value) {
            this.isExternal = value;
            return this;
        }

        public Builder defaultRoles(Set<String> value) {
            this.defaultRoles = value;
            return this;
        }

        public Builder timezone(ZoneId value) {
            this.timezone = value;
            return this;
        }

        public Builder groupsFromAuthN(Set<String> value) {
            this.groupsFromAuthN = value;
            return this;
        }

        public Builder databaseId(String value) {
            this.databaseId = value;
            return this;
        }

        public UserDetails build() {
            return new UserDetails(authServiceType, authServiceId, base64AuthServiceUid, username, fullName, firstName,
                    lastName, email, accountIsEnabled, isExternal, defaultRoles, timezone, groupsFromAuthN, databaseId);
        }
    }
}
