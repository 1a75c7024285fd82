/*
 * Adapts the generic LDAP machine import to Active Directory. The factory builds it for one import
 * and source, its history is filed under the AD source, and the config fills in the usual AD
 * computer attributes where none are given. Searching and mapping run in the LDAP base classes.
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
 * Imports the computers of an Active Directory domain as machine assets.
 */
public class ADMachineAssetImportBackend extends LDAPMachineAssetImportBackend {
    /**
     * Jackson subtype name of Config; the constructor writes it into type.
     */
    public static final String NAME = "ad_machine_asset";

    public interface Factory extends AssetImportBackend.Factory<ADMachineAssetImportBackend> {
        @Override
        ADMachineAssetImportBackend create(AssetImportBackendDto importBackendDto, AssetSourceBackendDto sourceBackendDto);
    }

    /**
     * Both DTOs come from the factory call. The factory takes the import first and this
     * constructor takes the source first, which works because assisted inject matches the two by
     * type.
     */
    @Inject
    public ADMachineAssetImportBackend(@Assisted AssetSourceBackendDto sourceBackendDto, @Assisted AssetImportBackendDto importBackendDto,
                                       UnboundLDAPConnector connector) {
        super(sourceBackendDto, importBackendDto, connector);
    }

    /**
     * Replaces the LDAP history source of the base class, so these assets show AD as their origin.
     */
    @Override
    public HistorySource getHistorySource() {
        return HistorySource.ASSET_SOURCE_IMPORT_AD;
    }

    /**
     * Unset attributes take the usual ones of Active Directory computer objects, which carry no
     * addresses.
     */
    @JsonTypeName(NAME)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Config(@JsonProperty("type") String type,
                         @JsonProperty("search_base_dn") @Nullable String searchBaseDn,
                         @JsonProperty("machine_filter") String machineFilter,
                         @JsonProperty("unique_id_attribute") String uniqueIdAttribute,
                         @JsonProperty("hostname_attribute") String hostnameAttribute,
                         @JsonProperty("ip_address_attribute") @Nullable String ipAddressAttribute,
                         @JsonProperty("mac_address_attribute") @Nullable String macAddressAttribute,
                         @JsonProperty("owner_attribute") @Nullable String ownerAttribute,
                         @JsonProperty("description_attribute") @Nullable String descriptionAttribute) implements MachineImportConfig {
        @JsonCreator
        public Config {
            type = NAME;
            // Only null falls back to a default, and an empty string stays as given. For example,
            // an absent machine_filter gives (objectClass=computer), but "" is kept.
            machineFilter = machineFilter == null ? "(objectClass=computer)" : machineFilter;
            uniqueIdAttribute = uniqueIdAttribute == null ? "objectGUID" : uniqueIdAttribute;
            // ipAddressAttribute, macAddressAttribute and searchBaseDn get no default and may stay
            // null.
            hostnameAttribute = hostnameAttribute == null ? "dNSHostName" : hostnameAttribute;
            ownerAttribute = ownerAttribute == null ? "managedBy" : ownerAttribute;
            descriptionAttribute = descriptionAttribute == null ? "description" : descriptionAttribute;
        }
    }
}
