/*
 * Adapts the generic LDAP user import to Active Directory. The factory builds it for one import
 * and source, its history is filed under the AD source, and the config defaults to the attributes
 * of AD person objects. Searching and mapping run in the LDAP base classes.
 */
package org.zennoren.plugins.securityapp.asset.sources.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.inject.assistedinject.Assisted;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import org.zennoren.plugins.securityapp.asset.history.HistorySource;
import org.zennoren.security.authservice.ldap.UnboundLDAPConnector;

/**
 * Imports the users of an Active Directory domain as user assets.
 */
public class ADUserAssetImportBackend extends LDAPUserAssetImportBackend {
    /**
     * Jackson subtype name of Config, forced into type by its constructor.
     */
    public static final String NAME = "ad_user_asset";

    public interface Factory extends AssetImportBackend.Factory<ADUserAssetImportBackend> {
        @Override
        ADUserAssetImportBackend create(AssetImportBackendDto importBackendDto, AssetSourceBackendDto sourceBackendDto);
    }

    /**
     * Assisted inject matches the two DTOs by type, so their order here may differ from the order
     * in the factory.
     */
    @Inject
    public ADUserAssetImportBackend(@Assisted AssetSourceBackendDto sourceBackendDto, @Assisted AssetImportBackendDto importBackendDto,
                                    UnboundLDAPConnector connector) {
        super(sourceBackendDto, importBackendDto, connector);
    }

    /**
     * Uses the same history source as the AD machine import, in place of the base class's LDAP
     * one.
     */
    @Override
    public HistorySource getHistorySource() {
        return HistorySource.ASSET_SOURCE_IMPORT_AD;
    }

    /**
     * Unset attributes take the usual ones of Active Directory (person user objects).
     */
    @JsonTypeName(NAME)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Config(@JsonProperty("type") String type,
                         @JsonProperty("search_base_dn") @Nullable String searchBaseDn,
                         @JsonProperty("user_filter") String userFilter,
                         @JsonProperty("unique_id_attribute") String uniqueIdAttribute,
                         @JsonProperty("username_attribute") String usernameAttribute,
                         @JsonProperty("email_attribute") @Nullable String emailAttribute,
                         @JsonProperty("first_name_attribute") @Nullable String firstNameAttribute,
                         @JsonProperty("last_name_attribute") @Nullable String lastNameAttribute,
                         @JsonProperty("full_name_attribute") @Nullable String fullNameAttribute) implements UserImportConfig {
        @JsonCreator
        public Config {
            type = NAME;
            // In AD, computer objects also carry objectClass=user, so the objectCategory=person
            // term keeps them out of the default filter.
            userFilter = userFilter == null ? "(&(objectClass=user)(objectCategory=person))" : userFilter;
            uniqueIdAttribute = uniqueIdAttribute == null ? "objectGUID" : uniqueIdAttribute;
            // sAMAccountName is the pre-Windows 2000 logon name. Only null is replaced here, so a
            // blank attribute name passes through unchanged.
            usernameAttribute = usernameAttribute == null ? "sAMAccountName" : usernameAttribute;
            emailAttribute = emailAttribute == null ? "mail" : emailAttribute;
            firstNameAttribute = firstNameAttribute == null ? "givenName" : firstNameAttribute;
            // sn is the LDAP surname attribute. searchBaseDn gets no default and may stay null.
            lastNameAttribute = lastNameAttribute == null ? "sn" : lastNameAttribute;
            fullNameAttribute = fullNameAttribute == null ? "displayName" : fullNameAttribute;
        }
    }
}
