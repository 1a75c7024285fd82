/*
 * Picks the backend access validator that matches the concrete type of the Data Lake backend
 * settings. It is a singleton that holds the injected services. Each create call returns a new
 * validator given only what its backend needs: the decrypt function for S3 and Azure, the output
 * path plus cluster event bus and node service for the file system, and only the settings and
 * ObjectMapper for GCS.
 */
package org.zennoren.plugins.datalake.backendaccess;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.zennoren.plugins.datalake.backend.AzureBackendSettingsDTO;
import org.zennoren.plugins.datalake.backend.DataLakeBackendSettingsDTO;
import org.zennoren.plugins.datalake.backend.FSBackendSettingsDTO;
import org.zennoren.plugins.datalake.backend.GCSBackendSettingsDTO;
import org.zennoren.plugins.datalake.backend.S3BackendSettingsDTO;
import org.graylog2.cluster.nodes.NodeService;
import org.graylog2.cluster.nodes.ServerNodeDto;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.security.encryption.EncryptedValueService;

@Singleton
public class BackendAccessValidatorFactory {

    private final EncryptedValueService encryptedValueService;
    private final ClusterEventBus clusterEventBus;
    private final NodeService<ServerNodeDto> nodeService;
    private final ObjectMapper objectMapper;

    @Inject
    public BackendAccessValidatorFactory(EncryptedValueService encryptedValueService, ClusterEventBus clusterEventBus, NodeService<ServerNodeDto> nodeService, ObjectMapper objectMapper) {
        this.encryptedValueService = encryptedValueService;
        this.clusterEventBus = clusterEventBus;
        this.nodeService = nodeService;
        this.objectMapper = objectMapper;
    }

    /**
     * The checks run in order and the first matching subtype wins; any other settings type, and
     * null, throw IllegalArgumentException.
     */
    public BackendAccessValidator create(DataLakeBackendSettingsDTO settings) {
        if (settings instanceof S3BackendSettingsDTO s3BackendSettings) {
            return new S3AccessValidator(s3BackendSettings, encryptedValueService::decrypt, objectMapper);
        }
        if (settings instanceof FSBackendSettingsDTO fsBackendSettings) {
            return new FileSystemAccessValidator(fsBackendSettings.outputPath(), clusterEventBus, nodeService, objectMapper);
        }
        if (settings instanceof GCSBackendSettingsDTO gcsBackendSettings) {
            return new GCSBackendValidator(gcsBackendSettings, objectMapper);
        }
        if (settings instanceof AzureBackendSettingsDTO azureBackendSettings) {
            return new AzureBlobStorageValidator(azureBackendSettings, encryptedValueService::decrypt, objectMapper);
        }
        throw new IllegalArgumentException("Invalid backend settings detected");
    }
}
