// Stand-in for the host server's LDAP auth service settings: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authservice.backend;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.security.encryption.EncryptedValue;
import org.zennoren.security.authservice.AuthServiceBackendConfig;
import org.zennoren.security.authservice.ldap.LDAPConnectorConfig;

import java.util.List;

/** Servers, system user and user search of an LDAP auth service. */
public record LDAPAuthServiceBackendConfig(@JsonProperty("type") String type,
                                           @JsonProperty("servers") List<LDAPConnectorConfig.LDAPServer> servers,
                                           @JsonProperty("system_user_dn") String systemUserDn,
                                           @JsonProperty("system_user_password") EncryptedValue systemUserPassword,
                                           @JsonProperty("user_search_base") String userSearchBase,
                                           @JsonProperty("user_search_pattern") String userSearchPattern,
                                           @JsonProperty("user_unique_id_attribute") String userUniqueIdAttribute,
                                           @JsonProperty("user_name_attribute") String userNameAttribute,
                                           @JsonProperty("user_full_name_attribute") String userFullNameAttribute)
        implements AuthServiceBackendConfig {
    public static final String TYPE_NAME = "ldap";

    public LDAPConnectorConfig getLDAPConnectorConfig() {
        return new LDAPConnectorConfig(servers, systemUserDn, systemUserPassword);
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private LDAPAuthServiceBackendConfig config;

        private Builder(LDAPAuthServiceBackendConfig config) {
            this.config = config;
        }

        public Builder systemUserPassword(EncryptedValue systemUserPassword) {
            config = new LDAPAuthServiceBackendConfig(config.type(), config.servers(), config.systemUserDn(), systemUserPassword,
                    config.userSearchBase(), config.userSearchPattern(), config.userUniqueIdAttribute(),
                    config.userNameAttribute(), config.userFullNameAttribute());
            return this;
        }

        public LDAPAuthServiceBackendConfig build() {
            return config;
        }
    }
}
