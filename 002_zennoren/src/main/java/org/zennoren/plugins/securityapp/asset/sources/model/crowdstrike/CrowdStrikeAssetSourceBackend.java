/*
 * Describes a CrowdStrike asset source. Its saved Config holds a region, an API client id and an
 * encrypted secret, and testConnection hands those three values to the CrowdStrikeConnector.
 * Instances come from the assisted-inject Factory, which pairs a stored AssetSourceBackendDto with
 * an injected connector. The Config record is read from that DTO, and validate checks it before it
 * is used.
 */
package org.zennoren.plugins.securityapp.asset.sources.model.crowdstrike;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.IOException;

import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.security.encryption.EncryptedValue;
import org.zennoren.plugins.securityapp.asset.sources.client.crowdstrike.CrowdStrikeConnector;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetSourceBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetSourceBackendConfig;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetSourceBackendDto;

/**
 * A CrowdStrike Falcon tenant, reached with an API client of its region.
 */
public class CrowdStrikeAssetSourceBackend implements AssetSourceBackend {
    public static final String NAME = "crowdstrike";

    private final Config config;
    private final CrowdStrikeConnector connector;

    public interface Factory extends AssetSourceBackend.Factory<CrowdStrikeAssetSourceBackend> {
        @Override
        CrowdStrikeAssetSourceBackend create(AssetSourceBackendDto sourceBackendDto);
    }

    @Inject
    public CrowdStrikeAssetSourceBackend(@Assisted AssetSourceBackendDto sourceBackendDto, CrowdStrikeConnector connector) {
        // The DTO's config must be this Config record. Any other AssetSourceBackendConfig type
        // makes the cast throw ClassCastException here, when the backend is created.
        this.config = (Config) sourceBackendDto.config();
        this.connector = connector;
    }

    @Override
    public void testConnection() throws IOException {
        connector.testConnectionForAssetSource(config.region(), config.clientId(), config.clientSecret());
    }

    @JsonTypeName(NAME)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Config(@JsonProperty("type") String type,
                         @JsonProperty("region") String region,
                         @JsonProperty("client_id") String clientId,
                         @JsonProperty("client_secret") EncryptedValue clientSecret) implements AssetSourceBackendConfig {
        @JsonCreator
        public Config {
            // Whatever type the JSON carried is overwritten, so a deserialized or hand-built
            // Config always reports "crowdstrike".
            type = NAME;
        }

        @Override
        public void validate(ValidationResult result) {
            if (region == null || region.isBlank()) {
                result.addError("region", "The CrowdStrike region must be provided.");
            }
            // A missing id, a null secret or a secret whose isSet is false all produce the same
            // single error under client_id, so callers get one message for the credential pair.
            if (clientId == null || clientId.isBlank() || clientSecret == null || !clientSecret.isSet()) {
                result.addError("client_id", "The API client id and secret must be provided.");
            }
        }
    }
}
