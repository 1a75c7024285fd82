// Stand-in for the host server's LDAP connector: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authservice.ldap;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.Base64;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.graylog2.security.encryption.EncryptedValueService;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/** Connects to a directory (plain LDAP) and searches it, turning entries into LDAPEntry and LDAPUser. */
@Singleton
public class UnboundLDAPConnector {
    private final EncryptedValueService encryptedValueService;
    private final int connectTimeoutMillis;
    private final org.graylog2.configuration.TLSProtocolsConfiguration tlsConfiguration;
    private final org.graylog2.security.TrustManagerProvider trustManagerProvider;

    @Inject
    public UnboundLDAPConnector(EncryptedValueService encryptedValueService) {
        this(10000, new org.graylog2.configuration.TLSProtocolsConfiguration(), new org.graylog2.security.TrustManagerProvider(), encryptedValueService);
    }

    public UnboundLDAPConnector(int connectTimeoutMillis, org.graylog2.configuration.TLSProtocolsConfiguration tlsConfiguration,
                                org.graylog2.security.TrustManagerProvider trustManagerProvider, EncryptedValueService encryptedValueService) {
        this.encryptedValueService = encryptedValueService;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.tlsConfiguration = tlsConfiguration;
        this.trustManagerProvider = trustManagerProvider;
    }

    public LDAPConnection connect(LDAPConnectorConfig config) throws GeneralSecurityException, LDAPException {
        LDAPException lastError = new LDAPException(ResultCode.CONNECT_ERROR, "No LDAP server configured");
        for (LDAPConnectorConfig.LDAPServer server : config.serverList()) {
            try {
                final LDAPConnection connection = connection(config, server);
                if (config.systemUsername().isPresent()) {
                    connection.bind(config.systemUsername().get(), encryptedValueService.decrypt(config.systemPassword()));
                }
                return connection;
            } catch (LDAPException e) {
                lastError = e;
            }
        }
        throw lastError;
    }

    /** Plain, or over TLS (from the start or by StartTLS) with the host's trust manager unless certificates are not verified. */
    private LDAPConnection connection(LDAPConnectorConfig config, LDAPConnectorConfig.LDAPServer server)
            throws GeneralSecurityException, LDAPException {
        final com.unboundid.ldap.sdk.LDAPConnectionOptions options = new com.unboundid.ldap.sdk.LDAPConnectionOptions();
        options.setConnectTimeoutMillis(connectTimeoutMillis);
        if (config.transportSecurity() == null || config.transportSecurity() == LDAPTransportSecurity.NONE) {
            return new LDAPConnection(options, server.hostname(), server.port());
        }
        final com.unboundid.util.ssl.SSLUtil sslUtil = new com.unboundid.util.ssl.SSLUtil(config.verifyCertificates()
                ? trustManagerProvider.create(server.hostname()) : new com.unboundid.util.ssl.TrustAllTrustManager());
        sslUtil.setEnabledSSLProtocols(tlsConfiguration.getEnabledTlsProtocols());
        if (config.transportSecurity() == LDAPTransportSecurity.TLS) {
            return new LDAPConnection(sslUtil.createSSLSocketFactory(), options, server.hostname(), server.port());
        }
        final LDAPConnection connection = new LDAPConnection(options, server.hostname(), server.port());
        final com.unboundid.ldap.sdk.ExtendedResult result = connection.processExtendedOperation(
                new com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest(sslUtil.createSSLContext()));
        if (result.getResultCode() != ResultCode.SUCCESS) {
            connection.close();
            throw new LDAPException(result.getResultCode(), "StartTLS failed: " + result.getDiagnosticMessage());
        }
        return connection;
    }

    public ImmutableList<LDAPEntry> search(LDAPConnection connection, String searchBase, Filter filter,
                                           String uniqueIdAttribute, Set<String> attributes) throws LDAPException {
        final SearchResult result = connection.search(new SearchRequest(searchBase, SearchScope.SUB, filter, attributes.toArray(new String[0])));
        return result.getSearchEntries().stream()
                .map(entry -> createLDAPEntry(entry, uniqueIdAttribute))
                .collect(ImmutableList.toImmutableList());
    }

    /** The same as search; the page size is left to the server here. */
    public List<LDAPEntry> searchPaginated(LDAPConnection connection, String searchBase, Filter filter,
                                           String uniqueIdAttribute, Set<String> attributes, int pageSize) throws LDAPException {
        return new ArrayList<>(search(connection, searchBase, filter, uniqueIdAttribute, attributes));
    }

    public Optional<LDAPEntry> readEntryByDn(LDAPConnection connection, String dn, String uniqueIdAttribute,
                                             Set<String> attributes) throws LDAPException {
        final SearchResultEntry entry = connection.getEntry(dn, attributes.toArray(new String[0]));
        return Optional.ofNullable(entry).map(e -> createLDAPEntry(e, uniqueIdAttribute));
    }

    public Optional<LDAPUser> searchUserByUniqueId(LDAPConnection connection, UnboundLDAPConfig config, byte[] uniqueId) throws LDAPException {
        final Filter filter = Filter.createEqualityFilter(config.userUniqueIdAttribute(), uniqueId);
        final SearchResult result = connection.search(new SearchRequest(config.userSearchBase(), SearchScope.SUB, filter,
                userAttributes(config)));
        return result.getSearchEntries().stream().findFirst().map(entry -> createLDAPUser(config, entry));
    }

    private static String[] userAttributes(UnboundLDAPConfig config) {
        final List<String> attributes = new ArrayList<>(List.of("*", config.userUniqueIdAttribute()));
        attributes.addAll(config.emailAttributes());
        return attributes.toArray(new String[0]);
    }

    public LDAPEntry createLDAPEntry(Entry entry, String uniqueIdAttribute) {
        final Attribute idAttribute = entry.getAttribute(uniqueIdAttribute);
        final String base64UniqueId = idAttribute == null ? null : Base64.encode(idAttribute.getValueByteArray());
        final ImmutableMap.Builder<String, ImmutableList<String>> attributes = ImmutableMap.builder();
        for (Attribute attribute : entry.getAttributes()) {
            attributes.put(LDAPEntry.key(attribute.getBaseName()), ImmutableList.copyOf(attribute.getValues()));
        }
        return new LDAPEntry(entry.getDN(), base64UniqueId, attributes.buildKeepingLast());
    }

    public LDAPUser createLDAPUser(UnboundLDAPConfig config, Entry entry) {
        return createLDAPUser(config, createLDAPEntry(entry, config.userUniqueIdAttribute()));
    }

    public LDAPUser createLDAPUser(UnboundLDAPConfig config, LDAPEntry entry) {
        final String email = config.emailAttributes().stream()
                .map(entry::firstAttributeValue).flatMap(Optional::stream).findFirst().orElse(null);
        return new LDAPUser(entry.base64UniqueId(),
                entry.firstAttributeValue(config.userNameAttribute()).orElse(null),
                entry.firstAttributeValue(config.userFullNameAttribute()).orElse(null),
                email, entry);
    }
}
