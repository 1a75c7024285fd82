/*
 * Describes the directory server, bind account and search base shared by LDAP-based sources.
 * toConnectorConfig turns these settings into the connector's config with a single server, and
 * validateServer adds an error for each server setting it cannot use.
 */
package org.zennoren.plugins.securityapp.asset.sources.model;

import java.util.List;

import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.security.encryption.EncryptedValue;
import org.zennoren.security.authservice.ldap.LDAPConnectorConfig;
import org.zennoren.security.authservice.ldap.LDAPTransportSecurity;

/**
 * The directory server of an LDAP or Active Directory source, the account that searches it and
 * the base of its searches.
 */
public interface LDAPSourceConfig {
    String hostname();

    int port();

    LDAPTransportSecurity transportSecurity();

    boolean verifyCertificates();

    String systemUserDn();

    EncryptedValue systemUserPassword();

    String searchBaseDn();

    /**
     * Builds a single-entry server list from hostname and port; the search base is not part of the
     * connector config, so callers pass it on each search.
     */
    default LDAPConnectorConfig toConnectorConfig() {
        return LDAPConnectorConfig.builder()
                .serverList(List.of(LDAPConnectorConfig.LDAPServer.create(hostname(), port())))
                .systemUsername(systemUserDn())
                .systemPassword(systemUserPassword())
                .transportSecurity(transportSecurity())
                .verifyCertificates(verifyCertificates())
                .build();
    }

    /**
     * The three checks run independently, so one call can report all of them; the system user DN
     * and password are not checked.
     */
    default void validateServer(ValidationResult result) {
        if (hostname() == null || hostname().isBlank()) {
            result.addError("hostname", "The host name of the directory server must be provided.");
        }
        // The valid range is 1 through 65535 inclusive: 389 and 636 pass, and 0 or 70000 add an
        // error.
        if (port() < 1 || port() > 65535) {
            result.addError("port", "The port must be between 1 and 65535.");
        }
        if (searchBaseDn() == null || searchBaseDn().isBlank()) {
            result.addError("search_base_dn", "The search base must be provided.");
        }
    }
}
