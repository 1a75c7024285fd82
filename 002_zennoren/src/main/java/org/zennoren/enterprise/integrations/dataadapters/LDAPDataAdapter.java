/*
 * Exposes directory user records as a lookup data adapter, keyed by account name. doStart checks
 * the license, opens and binds one connection with the configured system credentials and turns it
 * into a connection pool. Each doGet runs an equality search on sAMAccountName below base_dn,
 * asking only for the effective attribute names. parseSearchEntry then converts the returned entry
 * into a multi-value map, typing each value by ATTRIBUTE_MAP. The pool is the only mutable state:
 * it stays null until doStart succeeds, and doGet and doStop both check for that.
 */
package org.zennoren.enterprise.integrations.dataadapters;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;
import com.google.inject.assistedinject.Assisted;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.zennoren.security.authservice.ldap.LDAPConnectorConfig;
import org.zennoren.security.authservice.ldap.LDAPTransportSecurity;
import org.zennoren.security.authservice.ldap.UnboundLDAPConnector;
import org.graylog2.configuration.TLSProtocolsConfiguration;
import org.graylog2.plugin.lookup.LookupCachePurge;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.plugin.lookup.LookupResult;
import org.graylog2.security.TrustManagerProvider;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAPDataAdapter extends LookupDataAdapter {
    /**
     * Assisted-inject factory: id and name come from the caller, while the remaining constructor
     * arguments are injected.
     */
    public interface Factory extends LookupDataAdapter.Factory<LDAPDataAdapter> {
        @Override
        LDAPDataAdapter create(@Assisted("id") String id,
                               @Assisted("name") String name,
                               LookupDataAdapterConfiguration config);

        @Override
        LDAPDataAdapter.Descriptor getDescriptor();
    }

    public static class Descriptor extends LookupDataAdapter.Descriptor<LDAPDataAdapter.Config> {
        public Descriptor() {
            super(NAME, LDAPDataAdapter.Config.class);
        }

        /**
         * Starting values for a new adapter: port 636 with tls and certificate checks on, a pool
         * of at most one connection, an unset password, and no custom attributes, so lookups
         * return DEFAULT_ATTRIBUTE_NAMES until attributes are chosen.
         */
        @Override
        public LDAPDataAdapter.Config defaultConfiguration() {
            return LDAPDataAdapter.Config.builder()
                    .type(NAME)
                    .ldap_ip(LDAP_IP)
                    .ldap_port(636)
                    .ldap_connect_timeout(10000)
                    .base_dn(LDAP_BASE_DN)
                    .user_dn(LDAP_USER_DN)
                    .user_passwd(EncryptedValue.createUnset())
                    .tls(true)
                    .verify_certificate(true)
                    .ldap_pool_max_connections(1)
                    .custom_attributes(Collections.emptySet())
                    .build();
        }
    }

    /**
     * AutoValue generates the immutable implementation, and Jackson builds instances through
     * Builder.create(), one setter per JSON property; NON_EMPTY drops null or empty values such as
     * an empty custom_attributes set when serializing.
     */
    @JsonAutoDetect
    @JsonDeserialize(builder = Config.Builder.class)
    @JsonTypeName(NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @AutoValue
    public static abstract class Config implements LookupDataAdapterConfiguration {
        @Override
        @JsonProperty("type")
        public abstract String type();

        @JsonProperty("ldap_ip")
        @NotEmpty
        public abstract String ldap_ip();

        @JsonProperty("ldap_port")
        @Min(389)
        public abstract int ldap_port();

        @JsonProperty("ldap_pool_max_connections")
        @Min(1)
        public abstract int ldap_pool_max_connections();

        /**
         * Passed to the connector through Math.toIntExact in doStart, so a value above
         * Integer.MAX_VALUE fails start with ArithmeticException.
         */
        @JsonProperty("ldap_connect_timeout")
        @Min(1)
        public abstract long ldap_connect_timeout();

        @JsonProperty("base_dn")
        @NotEmpty
        public abstract String base_dn();

        @JsonProperty("user_dn")
        @NotEmpty
        public abstract String user_dn();

        @JsonProperty("user_passwd")
        @NotEmpty
        public abstract EncryptedValue user_passwd();

        @JsonProperty("tls")
        @NotEmpty
        public abstract boolean tls();

        @JsonProperty("verify_certificate")
        @NotEmpty
        public abstract boolean verify_certificate();

        /**
         * Null and empty are treated alike by getEffectiveAttributeNames: both select
         * DEFAULT_ATTRIBUTE_NAMES.
         */
        @JsonProperty("custom_attributes")
        @Nullable
        public abstract Set<String> custom_attributes();

        public abstract Builder toBuilder();

        public static Builder builder() {
            return new AutoValue_LDAPDataAdapter_Config.Builder();
        }

        @AutoValue.Builder
        public abstract static class Builder {
            /**
             * Entry point Jackson uses to begin deserializing a Config before applying each
             * property setter.
             */
            @JsonCreator
            public static Builder create() {
                return Config.builder();
            }

            @JsonProperty("type")
            public abstract Builder type(String type);

            @JsonProperty("user_dn")
            public abstract Builder user_dn(String user_dn);

            @JsonProperty("user_passwd")
            public abstract Builder user_passwd(EncryptedValue user_passwd);

            @JsonProperty("ldap_ip")
            public abstract Builder ldap_ip(String ldap_ip);

            @JsonProperty("ldap_port")
            public abstract Builder ldap_port(int ldap_port);

            @JsonProperty("ldap_pool_max_connections")
            public abstract Builder ldap_pool_max_connections(int ldap_pool_max_connections);

            @JsonProperty("ldap_connect_timeout")
            public abstract Builder ldap_connect_timeout(long ldap_connect_timeout);

            @JsonProperty("base_dn")
            public abstract Builder base_dn(String base_dn);

            @JsonProperty("tls")
            public abstract Builder tls(boolean tls);

            @JsonProperty("verify_certificate")
            public abstract Builder verify_certificate(boolean verify_certificate);

            @JsonProperty("custom_attributes")
            public abstract Builder custom_attributes(@Nullable Set<String> custom_attributes);

            public abstract Config build();
        }

        /**
         * Called on the current config with the incoming one, so the stored encrypted password can
         * survive an edit that does not resend it; a newConfig that is not a Config fails the cast
         * with ClassCastException.
         */
        @JsonIgnore
        @Override
        public LookupDataAdapterConfiguration prepareConfigUpdate(@Nonnull LookupDataAdapterConfiguration newConfig) {
            final Config newLdapConfig = (Config) newConfig;
            EncryptedValue newUserPasswd = newLdapConfig.user_passwd();

            // A keep marker means the client left the password untouched, so the existing
            // encrypted value is carried over rather than replaced by the marker.
            if (newUserPasswd.isKeepValue()) {
                newUserPasswd = user_passwd();
            } else if (newUserPasswd.isDeleteValue()) {
                newUserPasswd = EncryptedValue.createUnset();
            }

            return newLdapConfig.toBuilder()
                    .user_passwd(newUserPasswd)
                    .build();
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(LDAPDataAdapter.class);

    /**
     * Used both as the descriptor name and the Jackson type name, linking stored configs to this
     * adapter.
     */
    public static final String NAME = "LDAP";

    /**
     * The injected configuration cast to this adapter's Config type, read for every connection and
     * search setting.
     */
    private final Config config;
    private final EnterpriseIntegrationsLicenseChecker licenseChecker;
    private final TrustManagerProvider trustManagerProvider;
    private final EncryptedValueService encryptedValueService;
    private final TLSProtocolsConfiguration tlsConfiguration;

    /**
     * Placeholder values used only by defaultConfiguration.
     */
    private static final String LDAP_BASE_DN = "DC=example,DC=com";
    private static final String LDAP_USER_DN = "CN=Administrator,CN=Users,DC=example,DC=com";
    private static final String LDAP_IP = "127.0.0.1";

    /**
     * The attribute the lookup key is matched against in doGet; it is also a key of ATTRIBUTE_MAP
     * and a default attribute.
     */
    private static final String sAMAccountName = "sAMAccountName";

    /**
     * Chooses how parseSearchEntry reads a value: first value as text, all values as a list, a
     * long, or raw bytes that are then decoded.
     */
    private enum AttributeType {
        String,
        List,
        Number,
        Binary
    }

    private static final String LICENSE_CHECK_FAILED_MESSAGE = "The Active Directory User Lookup data adapter been stopped, because a valid enterprise license was not found. A valid license is required to use this feature.";

    /**
     * Allow-list of attribute names and their types. getEffectiveAttributeNames drops custom names
     * not found here, and parseSearchEntry skips any name without a type, so adding an attribute
     * means adding it here.
     */
    private static final ImmutableMap<String, AttributeType> ATTRIBUTE_MAP = ImmutableMap.<String, AttributeType>builder()
            .put(sAMAccountName, AttributeType.String)
            .put("userPrincipalName", AttributeType.String)
            .put("displayName", AttributeType.String)
            .put("givenName", AttributeType.String)
            .put("sn", AttributeType.String)
            .put("cn", AttributeType.String)
            .put("name", AttributeType.String)
            .put("objectGUID", AttributeType.Binary)
            .put("objectSID", AttributeType.Binary)
            .put("distinguishedName", AttributeType.String)
            .put("whenCreated", AttributeType.String)
            .put("whenChanged", AttributeType.String)
            // Organization fields
            .put("company", AttributeType.String)
            .put("department", AttributeType.String)
            .put("title", AttributeType.String)
            .put("manager", AttributeType.String)
            .put("directReports", AttributeType.List)
            .put("employeeID", AttributeType.String)
            .put("employeeNumber", AttributeType.String)
            .put("employeeType", AttributeType.String)
            // Email and Phone Number
            .put("mail", AttributeType.List)
            .put("telephoneNumber", AttributeType.String)
            .put("mobile", AttributeType.String)
            .put("homePhone", AttributeType.String)
            // Address
            .put("streetAddress", AttributeType.String)
            .put("l", AttributeType.String)
            .put("st", AttributeType.String)
            .put("postalCode", AttributeType.String)
            .put("co", AttributeType.String)
            .put("physicalDeliveryOfficeName", AttributeType.String)
            // Account Status and Expiration
            .put("userAccountControl", AttributeType.Number)
            .put("accountExpires", AttributeType.Number)
            .put("lastLogonTimestamp", AttributeType.Number)
            .put("pwdLastSet", AttributeType.Number)
            .put("badPwdCount", AttributeType.Number)
            .put("lockoutTime", AttributeType.Number)
            // Group Membership
            .put("memberOf", AttributeType.List)
            .put("primarygroupid", AttributeType.Number)
            // Password and Authentication Details
            .put("ms-DS-Lockout-Duration", AttributeType.Number)
            .put("msDS-UserAccountDisabled", AttributeType.String)
            // Miscellaneous Attributes
            .put("canonicalName", AttributeType.String)
            .put("description", AttributeType.String)
            .put("info", AttributeType.String)
            // Extension Attributes (custom fields)
            .put("extensionAttribute1", AttributeType.String)
            .put("extensionAttribute2", AttributeType.String)
            .put("extensionAttribute3", AttributeType.String)
            .put("extensionAttribute4", AttributeType.String)
            .put("extensionAttribute5", AttributeType.String)
            .put("extensionAttribute6", AttributeType.String)
            .put("extensionAttribute7", AttributeType.String)
            .put("extensionAttribute8", AttributeType.String)
            .put("extensionAttribute9", AttributeType.String)
            .put("extensionAttribute10", AttributeType.String)
            .put("extensionAttribute11", AttributeType.String)
            .put("extensionAttribute12", AttributeType.String)
            .put("extensionAttribute13", AttributeType.String)
            .put("extensionAttribute14", AttributeType.String)
            .put("extensionAttribute15", AttributeType.String)
            .build();

    /**
     * Every name here is also a key of ATTRIBUTE_MAP, so each one requested by default can be
     * typed and parsed.
     */
    private static final Set<String> DEFAULT_ATTRIBUTE_NAMES = Set.of(
            "sAMAccountName", "cn", "displayName", "givenName", "sn", "mail",
            "manager", "memberOf", "ms-DS-Lockout-Duration", "msDS-UserAccountDisabled",
            "primarygroupid", "telephoneNumber", "title", "accountExpires"
    );

    /**
     * Assigned only after a successful bind in doStart; null means lookups return an error result.
     */
    private LDAPConnectionPool ldapConnectionPool;

    @Inject
    public LDAPDataAdapter(@Assisted("id") String id,
                           @Assisted("name") String name,
                           @Assisted LookupDataAdapterConfiguration config,
                           MetricRegistry metricRegistry,
                           EnterpriseIntegrationsLicenseChecker licenseChecker,
                           TrustManagerProvider trustManagerProvider,
                           EncryptedValueService encryptedValueService,
                           TLSProtocolsConfiguration tlsConfiguration) {
        super(id, name, config, metricRegistry);
        // The cast fails with ClassCastException if the framework supplies a configuration of
        // another adapter type.
        this.config = (Config) config;
        this.licenseChecker = licenseChecker;
        this.trustManagerProvider = trustManagerProvider;
        this.encryptedValueService = encryptedValueService;
        this.tlsConfiguration = tlsConfiguration;
    }

    /**
     * Throws on a failed license check before touching the network, so no connection is opened
     * without a valid license.
     */
    @Override
    public void doStart() throws Exception {
        // Ensure the license is valid before starting the dataadapter.
        if (!licenseChecker.checkLicenseStatus(LICENSE_CHECK_FAILED_MESSAGE)) {
            throw new IllegalStateException(LICENSE_CHECK_FAILED_MESSAGE);
        } else {
            LOG.debug("A valid Enterprise License was found.");
        }

        final LDAPConnectorConfig.LDAPServer ldapServer = LDAPConnectorConfig.LDAPServer.create(config.ldap_ip(), config.ldap_port());
        // The connector receives the TLS settings, trust managers and decryption service, and
        // connect() below uses them with the server and credentials from the config.
        final UnboundLDAPConnector unboundLDAPConnector = new UnboundLDAPConnector(
                Math.toIntExact(config.ldap_connect_timeout()),
                tlsConfiguration,
                trustManagerProvider,
                encryptedValueService);

        try {
            // tls selects TLS or no transport security; verify_certificate is passed through as
            // given.
            final LDAPConnection ldapConnection = unboundLDAPConnector.connect(LDAPConnectorConfig.builder()
                    .serverList(Collections.singletonList(ldapServer))
                    .systemUsername(config.user_dn())
                    .systemPassword(config.user_passwd())
                    .transportSecurity(config.tls() ? LDAPTransportSecurity.TLS : LDAPTransportSecurity.NONE)
                    .verifyCertificates(config.verify_certificate())
                    .build());

            try {
                // Binds explicitly with the decrypted password so the connection handed to the
                // pool is already authenticated as user_dn.
                ldapConnection.bind(config.user_dn(), encryptedValueService.decrypt(config.user_passwd()));
                // The pool starts from this bound connection, with an initial size of one, and may
                // grow to ldap_pool_max_connections.
                ldapConnectionPool = new LDAPConnectionPool(ldapConnection, 1, config.ldap_pool_max_connections());
            } catch (LDAPException e) {
                // Closes the connection before rethrowing when bind or pool creation fails, since
                // no pool exists yet to own and later close it.
                ldapConnection.close();
                throw e;
            }
            LOG.info("LDAP Connection at [" + ldapConnection.getHostPort() + "]");

        } catch (LDAPException e) {
            // Failures from connect() and the inner rethrow land here; the server is logged and
            // the exception still propagates, so start fails.
            LOG.error("An error occurred while attempting to connect to the LDAP server: {} [{}]", ldapServer, e.getMessage());
            throw e;
        }
    }

    @Override
    public void doStop() throws Exception {
        // The pool can still be null if doStart threw before assigning it.
        if (ldapConnectionPool != null) {
            ldapConnectionPool.close();
        }
    }

    @Override
    public Duration refreshInterval() {
        return Duration.ZERO;
    }

    @Override
    protected void doRefresh(LookupCachePurge cachePurge) throws Exception {
    }

    /**
     * Example: custom {"mail", "foo"} yields {"mail"} because foo is not in ATTRIBUTE_MAP; custom
     * {"foo"} leaves nothing valid and falls back to the defaults.
     */
    private Set<String> getEffectiveAttributeNames() {
        final Set<String> customAttrs = config.custom_attributes();
        if (customAttrs == null || customAttrs.isEmpty()) {
            return DEFAULT_ATTRIBUTE_NAMES;
        }
        // Filter out invalid attributes first, fall back to default if none remain
        final Set<String> effective = customAttrs.stream()
                .filter(ATTRIBUTE_MAP::containsKey)
                .collect(Collectors.toSet());
        return effective.isEmpty() ? DEFAULT_ATTRIBUTE_NAMES : effective;
    }

    /**
     * Returns an error result for a missing pool or a failed search, an empty result when nothing
     * matches, and otherwise the typed attribute map of the single matching entry.
     */
    @Override
    protected LookupResult doGet(Object keyObject) {
        if (ldapConnectionPool == null) {
            LOG.error("LDAP connection pool not started, unable to execute lookup");
            return LookupResult.withError();
        }

        // createEqualityFilter treats the key as a literal assertion value, so a key holding "*" or
        // ")" is matched literally and cannot change the filter's structure.
        final Filter filter = Filter.createEqualityFilter(sAMAccountName, keyObject.toString());
        // Computed once per lookup and used twice: to limit what the server returns and to decide
        // what parseSearchEntry reads.
        final Set<String> effectiveAttributes = getEffectiveAttributeNames();
        final String[] attrsArray = effectiveAttributes.toArray(new String[0]);

        try {
            // searchForEntry searches the whole subtree below base_dn and returns null when
            // nothing matches; more than one match raises LDAPException, which is handled below.
            return parseSearchEntry(ldapConnectionPool.searchForEntry(config.base_dn(), SearchScope.SUB, filter, attrsArray), effectiveAttributes);
        } catch (LDAPException e) {
            LOG.error("An error occurred while retrieving lookup result [{}]", e.toString());
            return LookupResult.withError();
        }
    }

    /**
     * Parses against every name in ATTRIBUTE_MAP, in the order the map was built, because
     * ImmutableMap keeps insertion order in its key set.
     */
    public static LookupResult parseSearchEntry(@Nullable SearchResultEntry searchEntry) {
        return parseSearchEntry(searchEntry, ATTRIBUTE_MAP.keySet());
    }

    /**
     * Map order follows the iteration order of attributeNames. Names with no type, or absent from
     * the entry, are left out, so a key appears only when the entry holds a value for it.
     */
    public static LookupResult parseSearchEntry(@Nullable SearchResultEntry searchEntry, Set<String> attributeNames) {
        if (searchEntry != null) {
            // Using LinkedHashMap to preserve insertion order
            final Map<Object, Object> attributeMap = new LinkedHashMap<>();
            for (String attributeName : attributeNames) {
                final AttributeType attributeType = ATTRIBUTE_MAP.get(attributeName);
                // The type lookup also guards against names outside ATTRIBUTE_MAP, which callers
                // of this public overload may pass.
                if (attributeType != null && searchEntry.hasAttribute(attributeName)) {
                    try {
                        switch (attributeType) {
                            case String:
                                // Only the first value is kept; additional values of a
                                // multi-valued attribute are dropped.
                                attributeMap.put(attributeName, searchEntry.getAttributeValue(attributeName));
                                break;
                            case List:
                                // Keeps every value of the attribute, in the order the entry
                                // returns them, as a list.
                                attributeMap.put(attributeName, Arrays.asList(searchEntry.getAttributeValues(attributeName)));
                                break;
                            case Number:
                                // The value is read as a long, and any exception raised while
                                // converting is caught below.
                                attributeMap.put(attributeName, searchEntry.getAttributeValueAsLong(attributeName));
                                break;
                            case Binary:
                                // Handle binary attributes like objectSID and objectGUID
                                final byte[] rawBytes = searchEntry.getAttributeValueBytes(attributeName);
                                // A null byte array adds nothing, so the key is left out rather
                                // than mapped to null.
                                if (rawBytes != null) {
                                    attributeMap.put(attributeName, decodeBinaryAttribute(attributeName, rawBytes));
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        // A failed conversion is logged with the raw values, and that attribute
                        // alone is left out; the loop goes on with the remaining names.
                        LOG.error("Couldn't convert attribute \"{}\"=\"{}\" to type {}",
                                attributeName,
                                searchEntry.getAttributeValues(attributeName),
                                attributeType,
                                e);
                    }
                }
            }
            // A found entry always gives a multi-value result, even when no attribute could be
            // added and the map is empty.
            return LookupResult.withoutTTL().multiValue(attributeMap).build();
        } else {
            // No matching entry gives an empty result instead of an error, so a miss is kept apart
            // from a failure.
            return LookupResult.empty();
        }
    }
    
    /**
     * Name matching ignores case, so objectSID and objectSid take the same branch; the two named
     * cases go to ActiveDirectoryUtils, and other names fall through to hex.
     */
    private static String decodeBinaryAttribute(String attributeName, byte[] rawBytes) {
        if ("objectSID".equalsIgnoreCase(attributeName)) {
            return ActiveDirectoryUtils.decodeBinaryObjectSID(rawBytes);
        } else if ("objectGUID".equalsIgnoreCase(attributeName)) {
            return ActiveDirectoryUtils.decodeBinaryObjectGUID(rawBytes);
        } else {
            // For unknown binary attributes, return hex representation
            final StringBuilder hex = new StringBuilder();
            for (byte b : rawBytes) {
                // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and prints as
                // "ff", while byte 10 prints as "0a"; each byte always gives two lowercase hex
                // digits.
                hex.append(StringUtils.f("%02x", b & 0xFF));
            }
            return hex.toString();
        }
    }

    @Override
    public void set(Object key, Object value) {

    }
}
