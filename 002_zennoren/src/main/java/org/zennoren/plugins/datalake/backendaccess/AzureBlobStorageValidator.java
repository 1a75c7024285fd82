/*
 * Checks and manages access to an Azure Blob Storage container for a Data Lake backend, and
 * records which cluster owns it in a JSON blob named clusterid.json under the output path. Every
 * operation builds a new container client from the settings and decrypts the account key again, so
 * no client is kept between calls. Reading, claiming and removing all address the same blob name;
 * removal first reads the blob and deletes it only when the stored cluster id equals the given
 * one.
 */
package org.zennoren.plugins.datalake.backendaccess;

import com.azure.core.util.BinaryData;
import com.azure.core.util.Context;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobHttpHeaders;
import com.azure.storage.blob.options.BlobParallelUploadOptions;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.Optional;
import java.util.function.Function;

import org.zennoren.plugins.datalake.backend.AzureBackendSettingsDTO;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.security.encryption.EncryptedValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureBlobStorageValidator implements BackendAccessValidator {
    private static final Logger LOG = LoggerFactory.getLogger(AzureBlobStorageValidator.class);

    private static final String CLUSTER_ID_KEY = "clusterid.json";
    private static final String JSON_CONTENT_TYPE = "application/json";
    private static final Duration AZURE_TIMEOUT = Duration.ofSeconds(10);

    private final AzureBackendSettingsDTO settings;
    private final Function<EncryptedValue, String> decrypt;
    private final ObjectMapper objectMapper;

    public AzureBlobStorageValidator(AzureBackendSettingsDTO settings, Function<EncryptedValue, String> decrypt, ObjectMapper objectMapper) {
        this.settings = settings;
        this.decrypt = decrypt;
        this.objectMapper = objectMapper;
    }

    @Override
    public void testAccess() throws BackendAccessException {
        try {
            // Fetching the container properties is the probe. Any failure, including a missing
            // container, rejected credentials or a key that could not be decrypted, is wrapped in
            // BackendAccessException.
            containerClient().getProperties();
        } catch (Exception e) {
            throw new BackendAccessException("Unable to access Azure Blob container.", e);
        }
    }

    @Override
    public Optional<ClusterId> readClusterAssignment() throws BackendAccessException {
        // Built outside the try so the blob URL is available for the error message; a failure here
        // propagates unwrapped.
        final var blob = clusterKeyBlobClient();
        try {
            // A missing blob means the container is unclaimed. A failed download or JSON parse is
            // an error, not an empty result.
            if (!blob.exists()) {
                return Optional.empty();
            }
            final byte[] bytes = blob.downloadContent().toBytes();
            return Optional.of(objectMapper.readValue(bytes, ClusterId.class));
        } catch (Exception e) {
            throw new BackendAccessException("Unable to read cluster assignment from Azure Blob (" + blob.getBlobUrl() + ").", e);
        }
    }

    @Override
    public boolean claimBackendForCluster(ClusterId clusterId) {
        try {
            final BlobClient blob = clusterKeyBlobClient();
            final String json = objectMapper.writeValueAsString(clusterId);
            final BlobParallelUploadOptions options = new BlobParallelUploadOptions(BinaryData.fromString(json))
                    .setHeaders(new BlobHttpHeaders().setContentType(JSON_CONTENT_TYPE));
            // No request conditions are set, so the upload does not check for an existing blob;
            // assertAssignmentOrClaimBackend reads the assignment before claiming.
            blob.uploadWithResponse(options, AZURE_TIMEOUT, Context.NONE);
            return true;
        } catch (Exception e) {
            LOG.error("Unable to upload blob {} to Azure Blob Storage.", buildClusterKeyBlobName(), e);
            return false;
        }
    }

    @Override
    public void removeClusterAssignment(ClusterId clusterId) throws BackendAccessException {
        if (!ownsClusterAssignment(clusterId)) {
            return;
        }
        try {
            clusterKeyBlobClient().deleteIfExists();
        } catch (Exception e) {
            throw new BackendAccessException("Unable to remove cluster assignment from Azure Blob.", e);
        }
    }

    private BlobClient clusterKeyBlobClient() throws BackendAccessException {
        return containerClient().getBlobClient(buildClusterKeyBlobName());
    }

    private String buildClusterKeyBlobName() {
        // Trailing slashes are trimmed; for example, output path archive// yields
        // archive/clusterid.json.
        final String prefix = settings.outputPath().replaceAll("/+$", "");
        return prefix + "/" + CLUSTER_ID_KEY;
    }

    private BlobContainerClient containerClient() throws BackendAccessException {
        // A null result from the decrypt function becomes a BackendAccessException before any
        // client is built.
        final String decryptedAccountKey = decrypt.apply(settings.accountKey());
        if (decryptedAccountKey == null) {
            throw new BackendAccessException("Azure account key could not be decrypted.");
        }
        final String endpoint = settings.endpoint()
                .filter(s -> !s.isEmpty())
                .orElseGet(() -> "https://" + settings.accountName() + ".blob.core.windows.net");
        final BlobServiceClient serviceClient = new BlobServiceClientBuilder()
                .endpoint(endpoint)
                .credential(new StorageSharedKeyCredential(settings.accountName(), decryptedAccountKey))
                .buildClient();
        return serviceClient.getBlobContainerClient(settings.container());
    }
}
