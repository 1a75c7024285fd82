/*
 * Defines the Active Directory asset source: its type name, the assisted-inject factory that
 * builds it from a stored source, and the JSON config that Jackson binds under that name.
 * Connecting and searching are left to LDAPAssetSourceBackend. This file adds only the stricter
 * validation that AD needs.
 */
package org.zennoren.plugins.securityapp.asset.sources.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.inject.assistedinject.Assisted;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.security.encryption.EncryptedValue;
import org.zennoren.security.authservice.ldap.LDAPTransportSecurity;
import org.zennoren.security.authservice.ldap.UnboundLDAPConnector;

/**
 * An Active Directory domain whose users and computers are imported as assets. It is reached like
 * any LDAP directory; a system user is required, since the domain allows no anonymous searches.
 */
public class ADAssetSourceBackend extends LDAPAssetSourceBackend {
    /**
     * Serves both as the Jackson subtype name of Config and as the value that its constructor
     * forces into type.
     */
    public static final String NAME = "active-directory";

    /**
     * Guice assisted inject passes in the stored source on each call and injects the LDAP
     * connector.
     */
    public interface Factory extends AssetSourceBackend.Factory<ADAssetSourceBackend> {
        @Override
        ADAssetSourceBackend create(AssetSourceBackendDto sourceBackendDto);
    }

    @Inject
    public ADAssetSourceBackend(@Assisted AssetSourceBackendDto sourceBackendDto, UnboundLDAPConnector connector) {
        super(sourceBackendDto, connector);
    }

    @JsonTypeName(NAME)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Config(@JsonProperty("type") String type,
                         @JsonProperty("hostname") String hostname,
                         @JsonProperty("port") int port,
                         @JsonProperty("transport_security") @Nullable LDAPTransportSecurity transportSecurity,
                         @JsonProperty("verify_certificates") boolean verifyCertificates,
                         @JsonProperty("system_user_dn") String systemUserDn,
                         @JsonProperty("system_user_password") EncryptedValue systemUserPassword,
                         @JsonProperty("search_base_dn") String searchBaseDn) implements AssetSourceBackendConfig, LDAPSourceConfig {
        @JsonCreator
        public Config {
            // Whatever type the JSON held, a Config read as this subtype always reports
            // active-directory.
            type = NAME;
            // A missing transport_security becomes NONE, so later code never sees null.
            transportSecurity = transportSecurity == null ? LDAPTransportSecurity.NONE : transportSecurity;
        }

        @Override
        public void validate(ValidationResult result) {
            validateServer(result);
            // A blank DN, or a password that is absent or unset, gives one error filed under
            // system_user_dn. For example, a DN with no password still fails.
            if (systemUserDn == null || systemUserDn.isBlank() || systemUserPassword == null || !systemUserPassword.isSet()) {
                result.addError("system_user_dn", "The system user and its password must be provided.");
            }
        }
    }
}
