/*
 * Imports Entra ID users as user assets. fetchAssetImport asks the Graph connector for the users
 * matching the configured filter, maps each one to an AssetDto and collects per-user mapping
 * failures as error strings. A failed fetch or an empty result ends the import as a failure;
 * otherwise the result lists every mapped asset along with the errors. Config holds the single
 * filter, and its validation requires that filter to be non-blank.
 */
package org.zennoren.plugins.securityapp.asset.sources.model.microsoft365;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zennoren.plugins.securityapp.asset.history.HistorySource;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.UserAsset;
import org.zennoren.plugins.securityapp.asset.sources.client.msgraph.MSGraphConnector;
import org.zennoren.plugins.securityapp.asset.sources.client.msgraph.MSGraphUser;
import org.zennoren.plugins.securityapp.asset.sources.model.AbstractAssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackendConfig;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackendDto;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetSourceBackendDto;
import org.zennoren.plugins.securityapp.asset.sources.rest.AssetImportResult;
import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.graylog2.shared.utilities.StringUtils;

import static org.graylog2.shared.utilities.StringUtils.f;

public class MS365UserAssetImportBackend extends AbstractAssetImportBackend {

    public static final String NAME = "ms365_user_asset";

    private static final String FIELD_FILTER = "filter";

    private final MS365AssetSourceBackend.Config sourceBackendConfig;
    private final Config importBackendConfig;
    private final MSGraphConnector graphConnector;

    /**
     * The casts assume an MS365 source config and this class's Config; any other config type fails
     * here with ClassCastException.
     */
    @Inject
    public MS365UserAssetImportBackend(@Assisted AssetSourceBackendDto sourceBackendDto, @Assisted AssetImportBackendDto importBackendDto, MSGraphConnector graphConnector) {
        super(sourceBackendDto, importBackendDto);

        this.sourceBackendConfig = (MS365AssetSourceBackend.Config) sourceBackendDto.config();
        this.importBackendConfig = (Config) importBackendDto.config();
        this.graphConnector = graphConnector;
    }

    /**
     * Assisted parameters are matched by type, so create's parameter order need not follow the
     * constructor's.
     */
    public interface Factory extends AssetImportBackend.Factory<MS365UserAssetImportBackend> {
        @Override
        MS365UserAssetImportBackend create(AssetImportBackendDto importBackendDto, AssetSourceBackendDto sourceBackendDto);
    }

    /**
     * Same history source as the machine import backend.
     */
    @Override
    public HistorySource getHistorySource() {
        return HistorySource.ASSET_SOURCE_IMPORT_M365;
    }

    /**
     * A fetch failure is returned as a failure result carrying the exception message, not just
     * logged as in the machine backend. Mapping errors are collected but not logged.
     */
    @Override
    public AssetImportResult fetchAssetImport() {
        List<MSGraphUser> fetchResults;
        try {
            fetchResults = graphConnector.fetchUsers(sourceBackendConfig.getMSConnectorConfig(importBackendConfig.filter()));
        } catch (Exception e) {
            return AssetImportResult.createFailure("Failed to retrieve users from Entra ID", Collections.singletonList(e.getMessage()));
        }

        // Zero users is reported as a failure rather than an empty success.
        if (fetchResults.isEmpty()) {
            return AssetImportResult.createFailure("Found 0 Entra ID users to import.");
        }

        List<AssetDto> assets = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for (MSGraphUser result : fetchResults) {
            try {
                assets.add(toAsset(result));
            } catch (Exception e) {
                String error = f("Failed to map Entra ID user to asset: [%s]", ExceptionUtils.formatMessageCause(e));
                errors.add(error);
            }
        }

        // Example: ten users with one mapping failure give "Found [9] Assets with [1] errors".
        return AssetImportResult.createSuccess(f("Found [%s] Assets with [%s] errors", assets.size(), errors.size()), assets, errors);
    }

    /**
     * Each list detail is set only for a non-null value, so no list ever holds null, while first
     * and last name are copied as they are and may be null. user.id() fills both userIds and
     * sourceAssetId.
     */
    private AssetDto toAsset(MSGraphUser user) {
        UserAsset.Details.Builder assetDetails = UserAsset.Details.builder();
        if (user.userPrincipalName() != null) {
            assetDetails.usernames(List.of(user.userPrincipalName()));
        }
        if (user.id() != null) {
            assetDetails.userIds(List.of(user.id()));
        }
        if (user.mail() != null) {
            assetDetails.emailAddresses(List.of(user.mail()));
        }
        assetDetails.firstName(user.givenName());
        assetDetails.lastName(user.surname());

        return AssetDto.builder()
                .name(user.displayName())
                .sourceAssetId(user.id())
                .details(assetDetails.build())
                .importedFrom(importBackendDto.id())
                .priority(importBackendDto.priority())
                .category(importBackendDto.category())
                .build();
    }

    @AutoValue
    @JsonTypeName(NAME)
    @JsonDeserialize(builder = AutoValue_MS365UserAssetImportBackend_Config.Builder.class)
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    @JsonAutoDetect
    public static abstract class Config implements AssetImportBackendConfig {
        @Override
        @JsonProperty("type")
        public abstract String type();

        /**
         * Passed to getMSConnectorConfig to scope the user fetch; validate requires it to be
         * non-blank.
         */
        @JsonProperty(FIELD_FILTER)
        public abstract String filter();

        public static Config.Builder builder() {
            return Config.Builder.create();
        }

        public abstract Config.Builder toBuilder();

        @AutoValue.Builder
        public static abstract class Builder {
            @JsonProperty("type")
            public abstract Builder type(String type);

            @JsonProperty(FIELD_FILTER)
            public abstract Builder filter(String filter);

            @JsonCreator
            public static Builder create() {
                return new AutoValue_MS365UserAssetImportBackend_Config.Builder();
            }

            public abstract Config build();
        }

        /**
         * The imported StringUtils is Graylog's, so the Commons Lang isBlank is named in full
         * here; it rejects null, empty and whitespace-only filters.
         */
        @Override
        public void validate(ValidationResult result) {
            if (org.apache.commons.lang3.StringUtils.isBlank(filter())) {
                result.addError(FIELD_FILTER, "A filter must be provided. Use '*' as the filter to target all available users.");
            }
        }
    }
}
