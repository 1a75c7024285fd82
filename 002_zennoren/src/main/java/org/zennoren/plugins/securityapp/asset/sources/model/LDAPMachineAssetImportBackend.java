/*
 * Imports machine entries from an LDAP source as machine assets. The base class drives the search;
 * this class supplies the kind label, the search filter, the attributes to fetch and the mapping
 * of each entry to an asset. The import's settings come from a MachineImportConfig, whose Config
 * record fills in directory defaults for unset attributes and whose validate checks the filter and
 * the host name attribute.
 */
package org.zennoren.plugins.securityapp.asset.sources.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.inject.assistedinject.Assisted;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.util.Locale;
import java.util.Set;

import org.graylog2.plugin.rest.ValidationResult;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.MachineAsset;
import org.zennoren.security.authservice.ldap.LDAPEntry;
import org.zennoren.security.authservice.ldap.UnboundLDAPConnector;

/**
 * Imports the machines of an LDAP directory as machine assets.
 */
public class LDAPMachineAssetImportBackend extends AbstractLDAPAssetImportBackend {
    /**
     * Used as the Jackson type name of Config and as the type that Config always stores.
     */
    public static final String NAME = "ldap_machine_asset";

    private final MachineImportConfig config;

    /**
     * An assisted-injection factory: the caller passes both stored records and the injector adds
     * the connector.
     */
    public interface Factory extends AssetImportBackend.Factory<LDAPMachineAssetImportBackend> {
        @Override
        LDAPMachineAssetImportBackend create(AssetImportBackendDto importBackendDto, AssetSourceBackendDto sourceBackendDto);
    }

    @Inject
    public LDAPMachineAssetImportBackend(@Assisted AssetSourceBackendDto sourceBackendDto, @Assisted AssetImportBackendDto importBackendDto,
                                         UnboundLDAPConnector connector) {
        super(sourceBackendDto, importBackendDto, connector);
        // The import's config has to implement MachineImportConfig, or this cast throws
        // ClassCastException.
        this.config = (MachineImportConfig) importBackendDto.config();
    }

    @Override
    protected String entryKind() {
        // A plain label for the kind of entries this import reads.
        return "machines";
    }

    @Override
    protected String filter() {
        // The search filter comes straight from the config, which is (objectClass=device) when
        // none was given.
        return config.machineFilter();
    }

    @Override
    protected Set<String> attributes() {
        // The set lists the attributes each entry needs so that toAsset can read them; unique id
        // and host name come first, and the optional ones follow.
        return attributeSet(config.uniqueIdAttribute(), config.hostnameAttribute(), config.ipAddressAttribute(),
                config.macAddressAttribute(), config.ownerAttribute(), config.descriptionAttribute());
    }

    /**
     * The machine's name is its first host name, in lower case like all its host names.
     */
    @Override
    protected AssetDto toAsset(LDAPEntry entry) {
        // Lower-casing with Locale.ROOT gives the same result on every server locale; for example
        // ["WS01.Corp", "ws01"] becomes ["ws01.corp", "ws01"].
        final var hostnames = values(entry, config.hostnameAttribute()).stream().map(name -> name.toLowerCase(Locale.ROOT)).toList();
        final MachineAsset.Details details = MachineAsset.Details.builder()
                .hostnames(hostnames)
                .ipAddresses(values(entry, config.ipAddressAttribute()))
                .macAddresses(values(entry, config.macAddressAttribute()))
                .owner(first(entry, config.ownerAttribute()))
                .description(first(entry, config.descriptionAttribute()))
                .build();
        // With the example above the asset name is "ws01.corp"; an entry with no host name values
        // passes null as the name.
        return assetBuilder(hostnames.isEmpty() ? null : hostnames.getFirst(), entry).details(details).build();
    }

    /**
     * Which entries are machines and which of their attributes the asset takes.
     */
    public interface MachineImportConfig extends LDAPImportConfig {
        String machineFilter();

        String hostnameAttribute();

        @Nullable
        String ipAddressAttribute();

        @Nullable
        String macAddressAttribute();

        @Nullable
        String ownerAttribute();

        @Nullable
        String descriptionAttribute();

        @Override
        default void validate(ValidationResult result) {
            try {
                // Filter.create parses the filter only to check it; the parsed Filter is thrown
                // away.
                Filter.create(machineFilter());
            } catch (LDAPException | NullPointerException e) {
                result.addError("machine_filter", "The machine filter is not a valid LDAP filter.");
            }
            // Only the host name attribute is required; the other attribute settings may be null.
            if (hostnameAttribute() == null || hostnameAttribute().isBlank()) {
                result.addError("hostname_attribute", "The host name attribute must be provided.");
            }
        }
    }

    /**
     * Unset attributes take the usual ones of an LDAP directory (device and ipHost entries).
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
            // The type is forced to "ldap_machine_asset" so it matches the registered subtype
            // whatever the JSON sent.
            type = NAME;
            // Only null is replaced: a missing filter becomes (objectClass=device), while an empty
            // string is kept and then fails validate.
            machineFilter = machineFilter == null ? "(objectClass=device)" : machineFilter;
            // Each of these lines swaps only null for the usual directory attribute, so an empty
            // string passes through as given.
            uniqueIdAttribute = uniqueIdAttribute == null ? "entryUUID" : uniqueIdAttribute;
            hostnameAttribute = hostnameAttribute == null ? "cn" : hostnameAttribute;
            ipAddressAttribute = ipAddressAttribute == null ? "ipHostNumber" : ipAddressAttribute;
            macAddressAttribute = macAddressAttribute == null ? "macAddress" : macAddressAttribute;
            ownerAttribute = ownerAttribute == null ? "owner" : ownerAttribute;
            descriptionAttribute = descriptionAttribute == null ? "description" : descriptionAttribute;
        }
    }
}
