// Stand-in for the host server's LDAP connection settings: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authservice.ldap;

import org.graylog2.security.encryption.EncryptedValue;

import java.util.List;
import java.util.Optional;

/**
 * The servers to try in order, and the system user to bind as (none: anonymous) with its stored password;
 * the transport security and whether certificates are verified.
 */
public record LDAPConnectorConfig(List<LDAPServer> serverList, String systemUser, EncryptedValue systemPassword,
                                  LDAPTransportSecurity transportSecurity, boolean verifyCertificates) {
    public LDAPConnectorConfig(List<LDAPServer> serverList, String systemUser, EncryptedValue systemPassword) {
        this(serverList, systemUser, systemPassword, LDAPTransportSecurity.NONE, true);
    }

    public Optional<String> systemUsername() {
        return Optional.ofNullable(systemUser).filter(user -> !user.isBlank());
    }

    public static Builder builder() {
        return new Builder();
    }

    public record LDAPServer(String hostname, int port) {
        public static LDAPServer create(String hostname, int port) {
            return new LDAPServer(hostname, port);
        }
    }

    public static class Builder {
        private List<LDAPServer> serverList = List.of();
        private String systemUsername;
        private EncryptedValue systemPassword = EncryptedValue.createUnset();
        private LDAPTransportSecurity transportSecurity = LDAPTransportSecurity.NONE;
        private boolean verifyCertificates = true;

        public Builder serverList(List<LDAPServer> serverList) {
            this.serverList = serverList;
            return this;
        }

        public Builder systemUsername(String systemUsername) {
            this.systemUsername = systemUsername;
            return this;
        }

        public Builder systemPassword(EncryptedValue systemPassword) {
            this.systemPassword = systemPassword;
            return this;
        }

        public Builder transportSecurity(LDAPTransportSecurity transportSecurity) {
            this.transportSecurity = transportSecurity;
            return this;
        }

        public Builder verifyCertificates(boolean verifyCertificates) {
            this.verifyCertificates = verifyCertificates;
            return this;
        }

        public LDAPConnectorConfig build() {
            return new LDAPConnectorConfig(serverList, systemUsername, systemPassword, transportSecurity, verifyCertificates);
        }
    }
}
