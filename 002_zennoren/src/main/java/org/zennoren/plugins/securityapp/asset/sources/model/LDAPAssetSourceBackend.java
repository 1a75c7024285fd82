/*
 * Connects to an LDAP directory that is set up as an asset source. Its Config record is the JSON
 * form of the connection settings: it always carries the type "ldap", defaults the transport
 * security, and is validated through the shared server checks of LDAPSourceConfig. The backend
 * casts the stored source config to LDAPSourceConfig and passes its connector settings to
 * UnboundLDAPConnector when it tests the connection.
 */
package org.zennoren.plugins.securityapp.asset.sources.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.inject.assistedinject.Assisted;
import com.unboundid.ldap.sdk.LDAPConnection;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Set;

import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.security.encryption.EncryptedValue;
import org.zennoren.security.authservice.ldap.LDAPTransportSecurity;
import org.zennoren.security.authservice.ldap.UnboundLDAPConnector;

/**
 * An LDAP directory whose users and machines are imported as assets.
 */
public class LDAPAssetSourceBackend implements AssetSourceBackend {
    /**
     * Serves as the Jackson type name of Config and as the type value that Config always carries.
     */
    public static final String NAME = "ldap";

    private final LDAPSourceConfig config;
    private final UnboundLDAPConnector connector;

    /**
     * An assisted-injection factory: the caller passes the stored source and the injector supplies
     * the connector.
     */
    public interface Factory extends AssetSourceBackend.Factory<LDAPAssetSourceBackend> {
        @Override
        LDAPAssetSourceBackend create(AssetSourceBackendDto sourceBackendDto);
    }

    @Inject
    public LDAPAssetSourceBackend(@Assisted AssetSourceBackendDto sourceBackendDto, UnboundLDAPConnector connector) {
        // The source's config has to implement LDAPSourceConfig; any other config type fails here
        // with a ClassCastException.
        this.config = (LDAPSourceConfig) sourceBackendDto.config();
        this.connector = connector;
    }

    /**
     * Binds as the system user and reads the search base.
     */
    @Override
    public void testConnection() throws Exception {
        // try-with-resources closes the connection on every path, including the two failure throws
        // below.
        try (LDAPConnection connection = connector.connect(config.toConnectorConfig())) {
            // A null connection is treated as a failure to reach the server and gets its own
            // message.
            if (connection == null) {
                throw new IOException("Unable to connect to the directory server.");
            }
            // An empty lookup of the search base DN means that entry does not exist under this
            // bind, so the test fails and names the DN.
            if (connector.readEntryByDn(connection, config.searchBaseDn(), "entryUUID", Set.of("objectClass")).isEmpty()) {
                throw new IOException("The search base " + config.searchBaseDn() + " does not exist.");
            }
        }
    }

    @JsonTypeName(NAME)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Config(@JsonProperty("type") String type,
                         @JsonProperty("hostname") String hostname,
                         @JsonProperty("port") int port,
                         @JsonProperty("transport_security") @Nullable LDAPTransportSecurity transportSecurity,
                         @JsonProperty("verify_certificates") boolean verifyCertificates,
                         @JsonProperty("system_user_dn") @Nullable String systemUserDn,
                         @JsonProperty("system_user_password") @Nullable EncryptedValue systemUserPassword,
                         @JsonProperty("search_base_dn") String searchBaseDn) implements AssetSourceBackendConfig, LDAPSourceConfig {
        @JsonCreator
        public Config {
            // The type is set to "ldap" whatever the JSON held, so the stored value always matches
            // the registered subtype.
            type = NAME;
            // A missing transport security means NONE, so toConnectorConfig never gets null here.
            transportSecurity = transportSecurity == null ? LDAPTransportSecurity.NONE : transportSecurity;
        }

        @Override
        public void validate(ValidationResult result) {
            // Only the server settings are checked; the system user DN and password are not
            // validated.
            validateServer(result);
        }
    }
}
