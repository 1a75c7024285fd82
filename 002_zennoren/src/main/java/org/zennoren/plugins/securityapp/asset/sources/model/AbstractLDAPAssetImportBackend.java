/*
 * Runs an LDAP import in two phases. First comes a paged search over one connection, using the
 * source's connection settings, the subclass's filter and attributes, and the import's search
 * base. Then the subclass maps each entry to an asset. Subclasses supply entryKind, filter,
 * attributes and toAsset, and they may use assetBuilder to fill the fields every import shares. A
 * failure to connect or search ends the import, while a failure on one entry only adds an error.
 */
package org.zennoren.plugins.securityapp.asset.sources.model;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.graylog2.shared.utilities.ExceptionUtils;
import org.zennoren.plugins.securityapp.asset.history.HistorySource;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.sources.rest.AssetImportResult;
import org.zennoren.security.authservice.ldap.LDAPEntry;
import org.zennoren.security.authservice.ldap.UnboundLDAPConnector;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Imports the entries of an LDAP or Active Directory source that match the import's filter, one
 * asset an entry. An entry that cannot be mapped is reported and skipped.
 */
public abstract class AbstractLDAPAssetImportBackend extends AbstractAssetImportBackend {
    /**
     * Number of entries requested for each page of the paginated search.
     */
    private static final int PAGE_SIZE = 500;

    private final UnboundLDAPConnector connector;
    private final LDAPSourceConfig sourceConfig;
    private final LDAPImportConfig importConfig;

    protected AbstractLDAPAssetImportBackend(AssetSourceBackendDto sourceBackendDto, AssetImportBackendDto importBackendDto,
                                             UnboundLDAPConnector connector) {
        super(sourceBackendDto, importBackendDto);
        this.connector = connector;
        // Both casts need configs that implement the LDAP interfaces. A source or import of
        // another kind fails here with a ClassCastException.
        this.sourceConfig = (LDAPSourceConfig) sourceBackendDto.config();
        this.importConfig = (LDAPImportConfig) importBackendDto.config();
    }

    /**
     * Active Directory imports file their assets' history under their own source.
     */
    @Override
    public HistorySource getHistorySource() {
        return HistorySource.ASSET_SOURCE_IMPORT_LDAP;
    }

    /**
     * What kind of entries are imported, for the messages.
     */
    protected abstract String entryKind();

    protected abstract String filter();

    protected abstract Set<String> attributes();

    protected abstract AssetDto toAsset(LDAPEntry entry);

    @Override
    public AssetImportResult fetchAssetImport() {
        final List<LDAPEntry> entries;
        // The connection closes as soon as the search returns and before any mapping, so toAsset
        // works only on entries already loaded.
        try (LDAPConnection connection = connector.connect(sourceConfig.toConnectorConfig())) {
            entries = connector.searchPaginated(connection, searchBase(), Filter.create(filter()), importConfig.uniqueIdAttribute(), attributes(), PAGE_SIZE);
        } catch (LDAPException e) {
            return AssetImportResult.createFailure(f("Failed to search the %s of the directory", entryKind()),
                    List.of(ExceptionUtils.formatMessageCause(e)));
        } catch (Exception e) {
            // Any other exception is reported as a connection failure.
            return AssetImportResult.createFailure("Failed to connect to the directory server", List.of(ExceptionUtils.formatMessageCause(e)));
        }
        // An empty result counts as a failure, not as a success with zero assets.
        if (entries.isEmpty()) {
            return AssetImportResult.createFailure(f("Found 0 %s to import.", entryKind()));
        }
        final List<AssetDto> assets = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        // One failing entry does not stop the rest. With 10 entries of which 2 throw, the result
        // reads Found [8] Assets with [2] errors.
        for (LDAPEntry entry : entries) {
            try {
                assets.add(toAsset(entry));
            } catch (Exception e) {
                errors.add(f("Failed to map entry [%s] to an asset: [%s]", entry.dn(), ExceptionUtils.formatMessageCause(e)));
            }
        }
        return AssetImportResult.createSuccess(f("Found [%s] Assets with [%s] errors", assets.size(), errors.size()), assets, errors);
    }

    /**
     * The import's search base, else the source's.
     */
    private String searchBase() {
        final String importSearchBase = importConfig.searchBaseDn();
        // A null or blank import base falls back. For example, an import base of " " with a source
        // base of dc=ex,dc=com searches dc=ex,dc=com.
        return importSearchBase == null || importSearchBase.isBlank() ? sourceConfig.searchBaseDn() : importSearchBase;
    }

    /**
     * The given attributes that are set, in their order.
     */
    protected static Set<String> attributeSet(String... attributes) {
        // Nulls and repeats are dropped, e.g. ("cn", null, "cn", "mail") gives [cn, mail].
        return Stream.of(attributes).filter(Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Gives all values of an attribute as an unmodifiable list. The list is empty when the name is
     * null or blank or when the entry lacks the attribute.
     */
    protected static List<String> values(LDAPEntry entry, String attribute) {
        if (attribute == null || attribute.isBlank()) {
            return List.of();
        }
        return entry.allAttributeValues(attribute).map(List::copyOf).orElse(List.of());
    }

    /**
     * Gives the attribute's first value, or null when the name is null or blank or the entry has
     * no value.
     */
    protected static String first(LDAPEntry entry, String attribute) {
        if (attribute == null || attribute.isBlank()) {
            return null;
        }
        return entry.firstAttributeValue(attribute).orElse(null);
    }

    /**
     * A missing name throws IllegalArgumentException, which fetchAssetImport records as a mapping
     * error. The DN serves as both dn and source asset id, and id, priority and category come from
     * the import.
     */
    protected AssetDto.Builder assetBuilder(String name, LDAPEntry entry) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("the entry has no name");
        }
        return AssetDto.builder()
                .name(name)
                .dn(entry.dn())
                .sourceAssetId(entry.dn())
                .importedFrom(importBackendDto.id())
                .priority(importBackendDto.priority())
                .category(importBackendDto.category());
    }

    /**
     * Where an import searches (its own search base, else the source's) and which attribute tells
     * its entries apart.
     */
    public interface LDAPImportConfig extends AssetImportBackendConfig {
        @Nullable
        String searchBaseDn();

        /**
         * Passed to the paginated search along with the filter and the attributes.
         */
        String uniqueIdAttribute();
    }
}
