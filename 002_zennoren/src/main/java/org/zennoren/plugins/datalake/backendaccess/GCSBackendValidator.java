/*
 * Uses a Google Cloud Storage bucket as the backend. testAccess checks that the bucket can be
 * fetched, and the cluster assignment is stored as JSON in a clusterid.json object under the
 * configured output path. Each operation builds its own Storage client from the settings, so calls
 * share no client state.
 */
package org.zennoren.plugins.datalake.backendaccess;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.zennoren.plugins.datalake.backend.GCSBackendSettingsDTO;
import org.graylog2.plugin.cluster.ClusterId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCSBackendValidator implements BackendAccessValidator {
    public static final String CLUSTER_ID_KEY = "clusterid.json";
    private static final Logger LOG = LoggerFactory.getLogger(GCSBackendValidator.class);
    private final GCSBackendSettingsDTO accessDetails;

    private final ObjectMapper objectMapper;

    public GCSBackendValidator(GCSBackendSettingsDTO accessDetails, ObjectMapper objectMapper) {
        this.accessDetails = accessDetails;
        this.objectMapper = objectMapper;
    }

    @Override
    public void testAccess() throws BackendAccessException {
        final Storage storage = this.getStorage();
        // Any exception in this block is caught and rethrown with the generic bucket-name message,
        // keeping the original as the cause; this includes the one thrown for a bucket reported as
        // absent.
        try {
            final Bucket bucket = storage.get(accessDetails.bucket());
            if (!bucket.exists()) {
                throw new BackendAccessException("GCS bucket does not exist");
            }
        } catch (Exception e) {
            throw new BackendAccessException("Unable to access GCS bucket. " +
                    "Please verify bucket name and project id.", e);
        }
    }

    private Storage getStorage() {
        // Only the endpoint host and the project id come from the settings; everything else,
        // credentials included, is left to the StorageOptions defaults.
        final var builder = StorageOptions.newBuilder();
        accessDetails.endpointUri().ifPresent(endpointUri -> builder.setHost(endpointUri.toString()));
        accessDetails.projectId().ifPresent(builder::setProjectId);

        final StorageOptions storageOptions = builder.build();
        return storageOptions.getService();
    }

    private String buildKeyForClusterId() {
        // Example: output path "archive" gives "archive/clusterid.json"; the same key is used for
        // reading, claiming and removing.
        return accessDetails.outputPath() + "/" + CLUSTER_ID_KEY;
    }

    @Override
    public Optional<ClusterId> readClusterAssignment() throws BackendAccessException {
        final var storage = this.getStorage();
        final var blobPath = buildKeyForClusterId();

        final Blob blob = storage.get(accessDetails.bucket(), blobPath);
        // A missing object yields an empty result; only content that cannot be parsed as ClusterId
        // raises BackendAccessException.
        if (blob != null && blob.exists()) {
            try {
                return Optional.of(objectMapper.readValue(blob.getContent(), ClusterId.class));
            } catch (IOException e) {
                throw new BackendAccessException("Unable to read cluster assignment from GCS (" + blobPath + ").", e);
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean claimBackendForCluster(ClusterId clusterId) {
        final var blob = buildKeyForClusterId();
        final var storage = this.getStorage();

        final BlobId blobId = BlobId.of(accessDetails.bucket(), blob);
        // Marks the object as JSON. Only a serialisation failure returns false; storage errors
        // thrown by create are not caught and propagate unchecked.
        final BlobInfo blobInfo = BlobInfo.newBuilder(blobId)
                .setContentType("application/json")
                .build();
        try {
            final var json = objectMapper.writeValueAsString(clusterId);
            final var bytes = json.getBytes(StandardCharsets.UTF_8);
            storage.create(blobInfo, bytes);

            return true;
        } catch (JsonProcessingException e) {
            LOG.error("Unable to upload {} to GCS.", blob, e);
            return false;
        }
    }

    @Override
    public void removeClusterAssignment(ClusterId clusterId) throws BackendAccessException {
        // Deletes only when ownsClusterAssignment returns true for clusterId; an object that is
        // already absent is not treated as an error, and any failure is wrapped.
        if (ownsClusterAssignment(clusterId)) {
            final String blobPath = buildKeyForClusterId();
            final Storage storage = this.getStorage();
            try {
                final Blob blob = storage.get(accessDetails.bucket(), blobPath);
                if (blob != null && blob.exists()) {
                    blob.delete();
                }
            } catch (Exception e) {
                throw new BackendAccessException("Unable to remove cluster assignment from GCS", e);
            }
        }
    }
}
