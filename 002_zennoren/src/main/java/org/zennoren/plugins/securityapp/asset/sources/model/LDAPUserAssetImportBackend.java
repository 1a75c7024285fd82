/*
 * Imports user entries from an LDAP source as user assets. The base class runs the search; this
 * class supplies the kind label, the search filter, the attributes to fetch and the mapping from
 * an entry to a UserAsset. The settings come from a UserImportConfig, whose Config record fills in
 * the usual inetOrgPerson attributes for null values; validate requires a parsable filter, a
 * unique id attribute and a username attribute.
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

import java.util.List;
import java.util.Set;

import org.graylog2.plugin.rest.ValidationResult;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.UserAsset;
import org.zennoren.security.authservice.ldap.LDAPEntry;
import org.zennoren.security.authservice.ldap.UnboundLDAPConnector;

/**
 * Imports the users of an LDAP directory as user assets.
 */
public class LDAPUserAssetImportBackend extends AbstractLDAPAssetImportBackend {
    /**
     * The Jackson type name of Config and the type value that Config always stores.
     */
    public static final String NAME = "ldap_user_asset";

    private final UserImportConfig config;

    /**
     * An assisted-injection factory: the import and source records are passed by the caller and
     * the connector is injected.
     */
    public interface Factory extends AssetImportBackend.Factory<LDAPUserAssetImportBackend> {
        @Override
        LDAPUserAssetImportBackend create(AssetImportBackendDto importBackendDto, AssetSourceBackendDto sourceBackendDto);
    }

    @Inject
    public LDAPUserAssetImportBackend(@Assisted AssetSourceBackendDto sourceBackendDto, @Assisted AssetImportBackendDto importBackendDto,
                                      UnboundLDAPConnector connector) {
        super(sourceBackendDto, importBackendDto, connector);
        // The import's config has to implement UserImportConfig; any other type makes this cast
        // throw ClassCastException.
        this.config = (UserImportConfig) importBackendDto.config();
    }

    @Override
    protected String entryKind() {
        return "users";
    }

    @Override
    protected String filter() {
        // The filter comes from the config and defaults to (objectClass=inetOrgPerson).
        return config.userFilter();
    }

    @Override
    protected Set<String> attributes() {
        // The unique id attribute is requested together with the mapped attributes.
        return attributeSet(config.uniqueIdAttribute(), config.usernameAttribute(), config.emailAttribute(),
                config.firstNameAttribute(), config.lastNameAttribute(), config.fullNameAttribute());
    }

    /**
     * The user's name is its full name, else its username. Its unique id is the base64 form of the
     * unique id attribute.
     */
    @Override
    protected AssetDto toAsset(LDAPEntry entry) {
        // The first username value names the asset only when the full name is missing; all
        // username values still go into the details.
        final String username = first(entry, config.usernameAttribute());
        final String fullName = first(entry, config.fullNameAttribute());
        final UserAsset.Details.Builder details = UserAsset.Details.builder()
                .usernames(values(entry, config.usernameAttribute()))
                .emailAddresses(values(entry, config.emailAttribute()))
                .firstName(first(entry, config.firstNameAttribute()))
                .lastName(first(entry, config.lastNameAttribute()));
        // When the entry has no base64 unique id, userIds is left unset rather than given a list
        // with a null in it.
        if (entry.base64UniqueId() != null) {
            details.userIds(List.of(entry.base64UniqueId()));
        }
        // Naming example: cn "Jane Doe" and uid "jdoe" give "Jane Doe"; with no cn value the name
        // is "jdoe"; with neither the name is null.
        return assetBuilder(fullName != null ? fullName : username, entry).details(details.build()).build();
    }

    /**
     * Which entries are users and which of their attributes the asset takes.
     */
    public interface UserImportConfig extends LDAPImportConfig {
        String userFilter();

        String usernameAttribute();

        @Nullable
        String emailAttribute();

        @Nullable
        String firstNameAttribute();

        @Nullable
        String lastNameAttribute();

        @Nullable
        String fullNameAttribute();

        @Override
        default void validate(ValidationResult result) {
            try {
                // The filter is parsed only to check it; a null filter raises
                // NullPointerException, which is also caught and reported as invalid.
                Filter.create(userFilter());
            } catch (LDAPException | NullPointerException e) {
                result.addError("user_filter", "The user filter is not a valid LDAP filter.");
            }
            // Unlike the machine config, this one also requires the unique id attribute to be
            // non-blank.
            if (uniqueIdAttribute() == null || uniqueIdAttribute().isBlank()) {
                result.addError("unique_id_attribute", "The unique id attribute must be provided.");
            }
            if (usernameAttribute() == null || usernameAttribute().isBlank()) {
                result.addError("username_attribute", "The username attribute must be provided.");
            }
        }
    }

    /**
     * Unset attributes take the usual ones of an LDAP directory (inetOrgPerson entries).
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
            // The type is forced to "ldap_user_asset" so it always matches the registered subtype.
            type = NAME;
            // Only null is replaced with a default: an empty filter string is kept and then fails
            // validate, and an empty attribute name is kept as given.
            userFilter = userFilter == null ? "(objectClass=inetOrgPerson)" : userFilter;
            uniqueIdAttribute = uniqueIdAttribute == null ? "entryUUID" : uniqueIdAttribute;
            usernameAttribute = usernameAttribute == null ? "uid" : usernameAttribute;
            emailAttribute = emailAttribute == null ? "mail" : emailAttribute;
            firstNameAttribute = firstNameAttribute == null ? "givenName" : firstNameAttribute;
            lastNameAttribute = lastNameAttribute == null ? "sn" : lastNameAttribute;
            fullNameAttribute = fullNameAttribute == null ? "cn" : fullNameAttribute;
        }
    }
}
