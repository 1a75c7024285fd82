/*
 * Describes a Microsoft 365 asset source. Its Config holds a tenant id, an app client id, an
 * encrypted secret and a deployment type, and it turns these into per-import MSConnectorConfig
 * values by adding a filter. The assisted-inject Factory builds the backend from a stored
 * AssetSourceBackendDto plus an injected MSGraphConnector. testConnection fetches users through
 * that connector. validate reports a missing tenant or missing credentials.
 */
package org.zennoren.plugins.securityapp.asset.sources.model.microsoft365;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.inject.assistedinject.Assisted;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.io.IOException;

import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.security.encryption.EncryptedValue;
import org.zennoren.plugins.securityapp.asset.sources.client.MSConnectorConfig;
import org.zennoren.plugins.securityapp.asset.sources.client.MSDeploymentType;
import org.zennoren.plugins.securityapp.asset.sources.client.msgraph.MSGraphConnector;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetSourceBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetSourceBackendConfig;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetSourceBackendDto;

/**
 * A Microsoft 365 tenant, reached through an app registration with Microsoft Graph (and Defender
 * for Endpoint) application permissions.
 */
public class MS365AssetSourceBackend implements AssetSourceBackend {
    public static final String NAME = "ms365";

    private final Config config;
    private final MSGraphConnector graphConnector;

    public interface Factory extends AssetSourceBackend.Factory<MS365AssetSourceBackend> {
        @Override
        MS365AssetSourceBackend create(AssetSourceBackendDto sourceBackendDto);
    }

    @Inject
    public MS365AssetSourceBackend(@Assisted AssetSourceBackendDto sourceBackendDto, MSGraphConnector graphConnector) {
        // The DTO's config must be this Config record, otherwise the cast throws
        // ClassCastException when the backend is created.
        this.config = (Config) sourceBackendDto.config();
        this.graphConnector = graphConnector;
    }

    /**
     * Signs in and lists the users, which every import of the tenant needs to be allowed.
     */
    @Override
    public void testConnection() throws IOException {
        // The filter "*" is passed for this check. The fetched users are discarded, so only an
        // exception from fetchUsers signals failure.
        graphConnector.fetchUsers(config.getMSConnectorConfig("*"));
    }

    /**
     * The connection of the tenant together with the filter of one import.
     */
    public record FilteredConnectorConfig(String tenantId, String clientId, EncryptedValue clientSecret,
                                          MSDeploymentType deploymentType, String filter) implements MSConnectorConfig {
    }

    @JsonTypeName(NAME)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Config(@JsonProperty("type") String type,
                         @JsonProperty("tenant_id") String tenantId,
                         @JsonProperty("client_id") String clientId,
                         @JsonProperty("client_secret") EncryptedValue clientSecret,
                         @JsonProperty("deployment_type") @Nullable MSDeploymentType deploymentType) implements AssetSourceBackendConfig {
        @JsonCreator
        public Config {
            // The type is forced to "ms365", and an absent deployment_type falls back to GLOBAL,
            // so a connector config always has a deployment type.
            type = NAME;
            deploymentType = deploymentType == null ? MSDeploymentType.GLOBAL : deploymentType;
        }

        /**
         * Each call gives a new FilteredConnectorConfig that carries the shared tenant credentials
         * and deployment type plus the given filter, passed through as is.
         */
        public MSConnectorConfig getMSConnectorConfig(String filter) {
            return new FilteredConnectorConfig(tenantId, clientId, clientSecret, deploymentType, filter);
        }

        @Override
        public void validate(ValidationResult result) {
            if (tenantId == null || tenantId.isBlank()) {
                result.addError("tenant_id", "The tenant id must be provided.");
            }
            // Id and secret are reported together under client_id. A secret object whose isSet is
            // false counts as missing.
            if (clientId == null || clientId.isBlank() || clientSecret == null || !clientSecret.isSet()) {
                result.addError("client_id", "The client id and secret of the app registration must be provided.");
            }
        }
    }
}
