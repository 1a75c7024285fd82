/*
 * Builds a GCS bucket client from per-backend settings. Each call creates a new Storage service,
 * applying the project ID and endpoint host only when they are present. The injected chunk
 * factory, configuration and one fixed buffer size are shared by every client it creates.
 */
package org.zennoren.plugins.archive.backends.gcs;

import com.google.cloud.storage.StorageOptions;

import jakarta.inject.Inject;

public class GcsBucketFactory {
    /**
     * 8 MiB read buffer used by every client this factory creates.
     */
    private static final int BUFFER_SIZE = 8 * 1024 * 1024;

    private final UploadChunkFactory uploadChunkFactory;
    private final ArchiveGcsConfiguration archiveGcsConfiguration;

    @Inject
    public GcsBucketFactory(UploadChunkFactory uploadChunkFactory, ArchiveGcsConfiguration archiveGcsConfiguration) {
        this.uploadChunkFactory = uploadChunkFactory;
        this.archiveGcsConfiguration = archiveGcsConfiguration;
    }

    public GcsBucketClient create(GcsBackendSettingsDTOV1 backendSettings) {
        final StorageOptions.Builder builder = StorageOptions.newBuilder();

        backendSettings.projectId().ifPresent(builder::setProjectId);
        // An endpoint override replaces the default GCS host, for instance to point at a local
        // emulator.
        backendSettings.endpointUri().ifPresent(uri -> builder.setHost(uri.toString()));

        return new GcsBucketClient(
                builder.build().getService(),
                backendSettings.bucket(),
                uploadChunkFactory,
                archiveGcsConfiguration,
                BUFFER_SIZE
        );
    }
}
