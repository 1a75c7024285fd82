// Stand-in for the host server's LDAP connection settings: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authservice.ldap;

import org.graylog2.security.encryption.EncryptedValue;

import java.util.List;
import java.util.Optional;

/** The servers to try in order, and the system user to bind as (none: anonymous) with its stored password. */
public record LDAPConnectorConfig(List<LDAPServer> serverList, String systemUser, EncryptedValue systemPassword) {
    public Optional<String> systemUsername() {
        return Optional.ofNullable(systemUser).filter(user -> !user.isBlank());
    }

    public record LDAPServer(String hostname, int port) {
    }
}
